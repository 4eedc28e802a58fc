package com.vellerio.wordbuddy.data

/** A homophone memory tip for a word, with its likes. */
data class WordHomophone(
    val id: Long,
    val word: String,
    val content: String,
    val authorName: String,
    val likeCount: Int,
    val likedByMe: Boolean,
)

/** Someone who liked a tip. */
data class WordHomophoneLiker(val userId: Long, val nickname: String, val likedAt: String?)
