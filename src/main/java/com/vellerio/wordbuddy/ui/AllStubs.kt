package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHead

/** 全量占位 */
internal fun allStubs(items: List<WordHead>, notebookId: Long): List<VocabEntry> =
    items.map { head -> head.toStub(notebookId) }
