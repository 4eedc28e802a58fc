/*
 * Calls onLoadMore when an emitted list index nears the end of entries and no list load is
 * running. Nothing is remembered between emissions, so every qualifying index calls it again; with
 * 20 entries, indices 11 to 19 trigger it.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val ui: VocabUiState,
    private val entries: List<VocabEntry>,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        if (!ui.listLoading && entries.isNotEmpty() && index >= 0) {
            // Request more entries once the index is within the last eight items.
            if (index >= (entries.lastIndex - 8).coerceAtLeast(0)) {
                onLoadMore()
            }
        }
    }
}
