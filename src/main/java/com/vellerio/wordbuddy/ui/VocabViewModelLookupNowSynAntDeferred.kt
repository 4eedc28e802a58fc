/*
 * Asks the dictionary for synonyms and antonyms of the looked-up word, passing along the entry's
 * youdaoRoot.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.DictionaryClient

internal suspend fun VocabViewModel.synAntDeferred(core: DictionaryClient.LookupCore): Pair<List<String>, List<String>> {
    val word = core.entry.text
    return dictionary.enrichSynonymsAntonyms(word, core.youdaoRoot)
}
