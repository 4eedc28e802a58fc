/*
 * Suspends while the repository opens the cached notebook with this id.
 */
package com.vellerio.wordbuddy.ui

internal suspend fun VocabViewModel.openNotebookFromCache(id: Long) {
    repo.openCachedNotebook(id)
}
