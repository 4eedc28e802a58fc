/*
 * Changes an entry's definitions. For ids of zero or below, it only patches the lookup result on
 * screen. Stored ids are sent to the server. On success the returned entry is cached, and on
 * failure the definitions are written locally.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.updateWord
import kotlinx.coroutines.flow.update

internal suspend fun VocabViewModel.updateDefinitions(entryId: Long, definitions: List<Definition>) {
    if (entryId <= 0) {
        _ui.update { state ->
            val result = state.lookupResult
            // With no lookup result there is nothing to patch, so the state is returned unchanged.
            if (result != null) {
                state.copy(
                    lookupResult = result.copy(entry = result.entry.copy(definitions = definitions)),
                )
            } else {
                state
            }
        }
        return
    }
    val result = runCatching { api.updateWord(definitions = definitions, examples = null, nearWords = null, synonyms = null, antonyms = null, id = entryId, token = token()) }
    if (result.isSuccess) {
        repo.cacheEntry(result.getOrThrow())
    }
    if (result.isFailure) {
        repo.updateDefinitions(entryId, definitions)
    }
    // This runs after either branch, so every copy is refreshed even when the server call failed.
    syncEntryEverywhere(entryId)
}
