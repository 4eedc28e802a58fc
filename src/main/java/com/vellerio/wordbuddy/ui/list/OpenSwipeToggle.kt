/*
 * Records a row's swipe state in the shared openSwipeId: opening sets this entry's id, and closing
 * clears it only when this row was open.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.VocabEntry

internal class OpenSwipeToggle(
  private val entry: VocabEntry,
  private val openSwipeId: MutableState<Long?>,
) : (Boolean) -> Unit {
  override fun invoke(it: Boolean) {
    openSwipeId.value = if (it) entry.id else if (openSwipeId.value == entry.id) null else openSwipeId.value
  }
}
