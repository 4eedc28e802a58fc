/*
 * When the effect is disposed, it reports the entry at topWordIndex(listState) through the current
 * callback, reading both State values at that moment. If that index falls outside the list,
 * nothing is reported.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.vellerio.wordbuddy.data.VocabEntry

class VisibleWordDisposable(
  private val visibleWordEntries: State<List<VocabEntry>>,
  private val onVisibleWordState: State<(Long, String) -> Unit>,
  private val listState: LazyListState,
) : DisposableEffectResult {
  override fun dispose() {
    val entry = visibleWordEntries.value.getOrNull(topWordIndex(listState)) ?: return
    onVisibleWordState.value.invoke(entry.id, entry.text)
  }
}
