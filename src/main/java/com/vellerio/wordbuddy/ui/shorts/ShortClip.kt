package com.vellerio.wordbuddy.ui.shorts

/** A short video of the feed or the favourites. */
data class ShortClip(
    val id: String,
    val title: String,
    val coverUrl: String,
    val videoUrl: String,
    val durationMs: Long = 0L,
    val favorite: Boolean = false,
    val dailyPhraseEventId: String? = null,
)
