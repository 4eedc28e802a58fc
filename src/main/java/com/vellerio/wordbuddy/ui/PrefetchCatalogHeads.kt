/*
 * Launches a heads prefetch for each missing notebook concurrently in the given scope, then awaits
 * them all; their results are ignored.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Notebook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun VocabViewModel.prefetchCatalogHeads(
    notebookRefreshScope: CoroutineScope,
    missing: List<Notebook>
) {
    missing.map { notebook ->
        notebookRefreshScope.async { prefetchBookHeads(notebook) }
    }.forEach { it.await() }
}
