/*
 * Deletes each listed word from local storage, recording guest starter words in settings and
 * deleting others through the API, then detaches any shown lookup of a deleted word.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.LookupResult
import com.vellerio.wordbuddy.data.StarterWords
import com.vellerio.wordbuddy.data.deleteWord
import kotlinx.coroutines.flow.update

/** Deletes words and clears any matching lookup state. */
internal class DeleteWordsTask(
    private val ids: List<Long>,
    private val model: VocabViewModel,
) {
    suspend fun execute() {
        for (id in ids) {
            val entry = model.repo.getById(id)
            // Entries in notebook -100 are guest starter words and exist only locally.
            if (entry != null && entry.notebookId == StarterWords.GuestNotebookId) {
                model.settingsStore.markGuestStarterWordDeleted(entry.text)
            } else {
                // runCatching swallows API failures, so the local delete below still runs.
                runCatching { model.api.deleteWord(model.token(), id) }
            }
            model.repo.delete(id)
        }
        model._ui.update { s ->
            val lookup = s.lookupResult
            if (lookup != null && lookup.entry.id in ids) {
                // An id of 0L keeps the word shown while no longer pointing at the deleted row.
                s.copy(lookupResult = LookupResult(lookup.entry.copy(id = 0L), false))
            } else {
                s
            }
        }
    }
}
