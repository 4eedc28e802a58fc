package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHead

/** 把 [from, end) 区间的词头转成占位条目 */
internal fun headChunk(items: List<WordHead>, from: Int, end: Int, notebookId: Long): List<VocabEntry> =
    items.subList(from, end).map { head -> head.toStub(notebookId) }
