package com.vellerio.wordbuddy.data

/** The light form of a notebook word: enough to draw a row before its details arrive. */
data class WordHead(
    val id: Long,
    val text: String,
    val isPhrase: Boolean = false,
    val ipaUk: String? = null,
    val ipaUs: String? = null,
    val sortOrder: Int = 0,
)

/** Every head of a notebook, in its order. */
data class WordHeads(val items: List<WordHead>)

/** One page of full entries; [hasMore] tells whether the server holds more after it. */
data class WordPage(val items: List<VocabEntry>, val hasMore: Boolean = false)
