/*
 * Maps the first previewCount word heads to stub entries.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHead

/** 前 previewCount 个词头的占位条目，用作预览 */
internal fun previewStubs(items: List<WordHead>, previewCount: Int, notebookId: Long): List<VocabEntry> {
    // subList throws when previewCount is negative or above items.size.
    return items.subList(0, previewCount).map { head -> head.toStub(notebookId) }
}
