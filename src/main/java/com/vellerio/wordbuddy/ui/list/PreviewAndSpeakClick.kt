/*
 * Handles a click by storing this entry as last clicked, calling the optional preview callback
 * with its id, then passing the whole entry to onSpeak.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.VocabEntry

internal class PreviewAndSpeakClick(
  private val entry: VocabEntry,
  private val onPreviewEntry: ((Long) -> Unit)?,
  private val onSpeak: (VocabEntry) -> Unit,
  private val lastClickedEntryId: MutableState<Long?>,
) : () -> Unit {
  override fun invoke() {
    lastClickedEntryId.value = entry.id
    onPreviewEntry?.invoke(entry.id)
    onSpeak(entry)
  }
}
