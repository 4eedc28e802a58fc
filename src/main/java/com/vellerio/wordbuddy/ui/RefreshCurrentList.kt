/*
 * Refreshes one notebook's list once any earlier refresh job has finished, sets a refreshing flag,
 * and sends system notebooks to refreshSystemCatalog and others to refreshUserNotebook. Errors are
 * shown only while that notebook is still active, and the generation number decides which refresh
 * may clear the flag.
 */
package com.vellerio.wordbuddy.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal suspend fun VocabViewModel.refreshCurrentList(previous: Job?, id: Long, generation: Int) {
    previous?.join()
    _ui.update {
        it.copy(
            isRefreshingList = true,
            error = null
        )
    }
    try {
        val book = notebooks.value.firstOrNull { it.id == id }
        if (book?.isSystem == true) {
            refreshSystemCatalog(id)
        } else {
            refreshUserNotebook(id, generation)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a refresh error.
        throw e
    } catch (e: Exception) {
        if (_ui.value.activeNotebookId == id) {
            _ui.update {
                it.copy(error = e.message ?: "刷新失败")
            }
        }
    } finally {
        // Only the latest refresh clears the flag, and only for the notebook still shown.
        if (generation == listRefreshGeneration) {
            _ui.update {
                if (it.activeNotebookId == id) {
                    it.copy(
                        isRefreshingList = false
                    )
                } else {
                    it
                }
            }
        }
    }
}
