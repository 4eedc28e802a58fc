/*
 * Presents a VocabUiState flow as a ListQuery flow by collecting the source through
 * VocabQueryCollector. Every state emission yields a query, even if its fields are unchanged.
 */
package com.vellerio.wordbuddy.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VocabQueryFlow(
    private val source: Flow<VocabUiState>,
) : Flow<ListQuery> {
    override suspend fun collect(collector: FlowCollector<ListQuery>) {
        source.collect(VocabQueryCollector(collector))
    }
}
