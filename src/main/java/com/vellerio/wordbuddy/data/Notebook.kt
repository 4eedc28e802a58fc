package com.vellerio.wordbuddy.data

/** A word list. A system (catalog) notebook has a [slug] and may be locked against edits. */
data class Notebook(
    val id: Long,
    val name: String,
    val slug: String? = null,
    val isSystem: Boolean = false,
    val isLocked: Boolean = false,
    val isDefault: Boolean = false,
    val wordCount: Int = 0,
    val createdAtMillis: Long = 0L,
)
