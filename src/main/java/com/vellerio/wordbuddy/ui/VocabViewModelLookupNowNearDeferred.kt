/*
 * Returns words near the looked-up entry's text, as found by NearWordsFinder.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.DictionaryClient
import com.vellerio.wordbuddy.data.NearWordsFinder

internal suspend fun nearDeferred(core: DictionaryClient.LookupCore): List<String> {
    val word = core.entry.text
    return NearWordsFinder.find(word)
}
