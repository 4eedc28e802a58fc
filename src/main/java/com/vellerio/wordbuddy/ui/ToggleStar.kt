/*
 * Flips a lookup result's saved state. Unsaved results go to ensureLookupSaved, while saved ones
 * are deleted and then shown as unsaved with id 0. Any failure sets syncError.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.LookupResult
import com.vellerio.wordbuddy.data.deleteWord
import kotlinx.coroutines.flow.update

internal suspend fun VocabViewModel.toggleStar(result: LookupResult) {
    runCatching {
        if (!result.saved) {
            ensureLookupSaved()
        } else {
            if (result.entry.id > 0) {
                // The inner runCatching swallows a failed remote delete so that the local delete
                // still runs.
                runCatching { api.deleteWord(token(), result.entry.id) }
                repo.delete(result.entry.id)
            }
            _ui.update { it.copy(lookupResult = result.copy(saved = false, entry = result.entry.copy(id = 0))) }
        }
    }.onFailure { error -> _ui.update { it.copy(syncError = error.message ?: "收藏失败") } }
}
