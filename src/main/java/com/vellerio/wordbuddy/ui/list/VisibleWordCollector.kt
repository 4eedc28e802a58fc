/*
 * Passes the id and text of the entry at each emitted index to the current callback, reading both
 * States on every emission; out-of-range indices are ignored.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.VocabEntry
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleWordCollector(
    private val visibleWordEntries: State<List<VocabEntry>>,
    private val onVisibleWordState: State<(Long, String) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        visibleWordEntries.value.getOrNull(value)?.let {
            onVisibleWordState.value(it.id, it.text)
        }
    }
}
