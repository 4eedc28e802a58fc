/*
 * Adapts a ListQuery collector to accept VocabUiState. It turns each emitted state into a
 * ListQuery from its notebook id, filter, sort mode and query, then forwards it.
 */
package com.vellerio.wordbuddy.ui

import kotlinx.coroutines.flow.FlowCollector

internal class VocabQueryCollector(
    private val collector: FlowCollector<ListQuery>,
) : FlowCollector<VocabUiState> {
    override suspend fun emit(value: VocabUiState) {
        collector.emit(
            ListQuery(
                notebookId = value.activeNotebookId,
                filter = value.filter,
                sortMode = value.sortMode,
                query = value.query,
            ),
        )
    }
}
