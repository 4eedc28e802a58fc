package com.vellerio.wordbuddy.ui.components

import com.vellerio.wordbuddy.data.DictionaryClient
import com.vellerio.wordbuddy.data.LookupCache
import com.vellerio.wordbuddy.data.VocabEntry

// 先查 LookupCache，未命中再调用 DictionaryClient 查询。
internal suspend fun lookupWordEntry(word: String): VocabEntry =
    LookupCache.get(word) ?: DictionaryClient().lookupCore(word).entry
