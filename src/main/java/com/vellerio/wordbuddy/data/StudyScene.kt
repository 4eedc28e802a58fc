/*
 * Data record tying a notebook id to a word; only notebookId is required.
 */
package com.vellerio.wordbuddy.data

data class StudyScene(
    val notebookId: Long,
    val wordId: Long = 0L,
    val wordText: String = "",
    val updatedAtMillis: Long = 0L,
)
