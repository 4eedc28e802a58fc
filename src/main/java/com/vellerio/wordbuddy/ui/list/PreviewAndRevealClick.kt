/*
 * Handles a row click by storing this entry as last clicked, then calling the optional preview
 * callback and the reveal callback with its id, in that order.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.VocabEntry

internal class PreviewAndRevealClick(
  private val entry: VocabEntry,
  private val onPreviewEntry: ((Long) -> Unit)?,
  private val onReveal: (Long) -> Unit,
  private val lastClickedEntryId: MutableState<Long?>,
) : () -> Unit {
  override fun invoke() {
    lastClickedEntryId.value = entry.id
    onPreviewEntry?.invoke(entry.id)
    onReveal(entry.id)
  }
}
