package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHeads

/** Builds the first stub preview window from the word heads. */
internal class StubPreviewBuilder(
    private val heads: WordHeads,
    private val previewEnd: Int,
    private val notebookId: Long,
) {
    /**
     * previewEnd must lie within 0..items.size, and 0 yields an empty list.
     */
    fun build(): List<VocabEntry> = heads.items.subList(0, previewEnd).map {
        it.toStub(notebookId)
    }
}
