package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHeads
import kotlin.jvm.internal.Ref

/** Builds a chunk of stub entries from the word heads. */
internal class StubChunkBuilder(
    private val heads: WordHeads,
    private val from: Ref.IntRef,
    private val end: Int,
    private val notebookId: Long,
) {
    /**
     * from.element is read when build runs, so it must satisfy from ≤ end ≤ items.size.
     */
    fun build(): List<VocabEntry> = heads.items.subList(from.element, end).map {
        it.toStub(notebookId)
    }
}
