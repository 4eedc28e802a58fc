package com.vellerio.wordbuddy.data

/**
 * One word or phrase in a notebook. [meaning] is the short gloss shown in lists; [definitions]
 * hold the full senses. Only [text] is required, so a bare entry can be built from a headword.
 */
data class VocabEntry(
    val id: Long = 0L,
    val notebookId: Long = 0L,
    val text: String,
    val isPhrase: Boolean = false,
    val ipaUk: String? = null,
    val ipaUs: String? = null,
    val sortOrder: Int = 0,
    val meaning: String = "",
    val definitions: List<Definition> = emptyList(),
    val examples: List<ExampleSentence> = emptyList(),
    val nearWords: List<String> = emptyList(),
    val synonyms: List<String> = emptyList(),
    val antonyms: List<String> = emptyList(),
    val hasImage: Boolean = false,
    val imageBlob: ByteArray? = null,
    val addedAtMillis: Long = 0L,
)
