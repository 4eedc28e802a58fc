/*
 * Fetches a notebook's first page and shows the loading flag only for a reset into an empty list.
 * When asked to, it keeps paging until the repository has no more items, the scope is cancelled,
 * another notebook becomes active or a page fails.
 */
package com.vellerio.wordbuddy.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun VocabViewModel.refreshNotebook(
    notebookRefreshScope: CoroutineScope,
    reset: Boolean,
    token: String,
    id: Long,
    prefetchAll: Boolean
) {
    val showLoading = reset && repo.items.value.isEmpty()
    if (showLoading) {
        _ui.update { it.copy(isLoadingList = true, error = null) }
    }
    val fetched = fetchPage(token, id, reset)
    if (showLoading) {
        _ui.update { it.copy(isLoadingList = false) }
    }
    if (!fetched || !prefetchAll || _ui.value.activeNotebookId != id) return
    while (notebookRefreshScope.isActive && repo.hasMore && _ui.value.activeNotebookId == id) {
        if (!fetchPage(token, id, false)) return
    }
}
