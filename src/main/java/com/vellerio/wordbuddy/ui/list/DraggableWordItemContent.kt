/*
 * Renders one word row inside a swipe-reveal container with two actions: one opens the move dialog
 * and the other deletes the entry. Which row is swiped open lives in the shared openSwipeId state,
 * so opening one row records its id there. Swiping is turned off while the list is reordering. The
 * row body comes from WordRowContent, which gets the drag flag and the click callbacks.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.lookup.LocalStellar
import com.vellerio.wordbuddy.ui.lookup.Stellar

/** A word row of the word list as a reorderable item: swipe for "移动到" and "删除". */
internal class DraggableWordItemContent(
  private val entry: VocabEntry,
  private val reordering: Boolean,
  private val onDelete: (Long) -> Unit,
  private val openSwipeId: MutableState<Long?>,
  private val selectedIds: MutableState<Set<Long>>,
  private val showMoveDialog: MutableState<Boolean>,
  private val ui: VocabUiState,
  private val cappedWordColumn: Dp,
  private val meaningStyle: TextStyle,
  private val meaningBlockHeight: Dp,
  private val onPreviewEntry: ((Long) -> Unit)?,
  private val onReveal: (Long) -> Unit,
  private val onSpeak: (VocabEntry) -> Unit,
  private val lastClickedEntryId: MutableState<Long?>,
) {
  @Composable
  operator fun invoke(scope: BoxScope, isDragging: Boolean) {
    val moveActionWidth = sdp(76)
    val deleteActionWidth = sdp(76)
    // Only the row whose id equals openSwipeId shows its actions, so at most one row is open at a
    // time.
    val isOpen = openSwipeId.value == entry.id
    val canSwipe = !reordering
    val moveColor = Stellar.cyan.copy(alpha = 0.95f)
    // Remembered per entry, so the same action object survives recomposition until the entry
    // changes.
    val moveAction = remember(entry) { OpenMoveDialog(entry, openSwipeId, selectedIds, showMoveDialog) }
    val moveSwipeAction = SwipeAction(moveActionWidth, moveColor, moveAction, ComposableSingletons.WordListScreenKt.MoveActionLabel)
    val palette = LocalStellar.current
    val deleteColor = palette.pink.copy(alpha = 0.82f)
    val deleteAction = remember(onDelete, entry) {
      {
        onDelete(entry.id)
        // Clearing the open id after deleting leaves no stale id pointing at the removed row.
        openSwipeId.value = null
      }
    }
    val deleteSwipeAction = SwipeAction(deleteActionWidth, deleteColor, deleteAction, ComposableSingletons.WordListScreenKt.DeleteActionLabel)
    val actions = listOf(moveSwipeAction, deleteSwipeAction)
    // Opening stores this entry's id; closing clears it only when this row was the open one.
    val onOpenChange = remember(entry) { OpenSwipeToggle(entry, openSwipeId) }
    SwipeRevealActions(
      isOpen = isOpen,
      canSwipe = canSwipe,
      rawActions = actions,
      onOpenChange = onOpenChange,
    ) {
      WordRowContent(
        entry,
        ui,
        cappedWordColumn,
        meaningStyle,
        meaningBlockHeight,
        isDragging,
        onPreviewEntry,
        onReveal,
        onSpeak,
        lastClickedEntryId,
      )()
    }
  }
}
