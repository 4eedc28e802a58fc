package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.TextStyle

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.lookup.LocalStellar
import com.vellerio.wordbuddy.ui.lookup.Stellar

internal class DraggableWordItemContent(
  private val entry: VocabEntry,
  private val reordering: Boolean,
  private val onDelete: (Long) -> Unit,
  private val openSwipeId: MutableState<Long?>,
  private val selectedIds: MutableState<Set<Long>>,
  private val showMoveDialog: MutableState<Boolean>,
  private val ui: VocabUiState,
  private val cappedWordColumn: Float,
  private val meaningStyle: TextStyle,
  private val meaningBlockHeight: Float,
  private val onPreviewEntry: ((Long) -> Unit)?,
  private val onReveal: (Long) -> Unit,
  private val onSpeak: (VocabEntry) -> Unit,
  private val lastClickedEntryId: MutableState<Long?>,
) : (BoxScope, Boolean, Composer, Int) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(
    scope: BoxScope,
    isDragging: Boolean,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C707@33881L5,708@33940L5,715@34359L4,716@34439L262,732@35404L7,733@35492L181,746@36222L351,753@36609L1417,709@33978L4048:WordListScreen.kt#rvhy89")
    var dirty = changed
    // When the caller did not report isDragging, compare it now: 0b10 marks it changed, 0b01
    // unchanged.
    if (dirty and 0b00110000 == 0) {
      dirty = dirty or (if (composer.changed(isDragging)) 0b00100000 else 0b00010000)
    }
    // Skip only when these masked bits show isDragging unchanged and the composer allows skipping.
    if (dirty and 0b10010001 == 0b10010000 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(2015566472, dirty, -1, "com.vellerio.wordbuddy.ui.list.WordListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WordListScreen.kt:707)")
    }
    // Both actions are 76 sdp wide, so a fully open row shows 152 sdp of actions.
    val moveActionWidth = sdp(76, composer, 6)
    val deleteActionWidth = sdp(76, composer, 6)
    val isOpen = openSwipeId.value == entry.id
    // Swiping is turned off while rows are being reordered.
    val canSwipe = !reordering
    val moveColor = Stellar.getCyan(composer, 6).copy(alpha = 0.95f)
    sourceInformationMarkerStart(composer, -70850642, "CC(remember):WordListScreen.kt#9igjgp")
    // Only entry is compared; the MutableState holders from the first build are kept even if
    // different ones are passed later.
    val moveChanged = composer.changedInstance(entry)
    var rememberedMove = composer.rememberedValue()
    if (moveChanged || rememberedMove === Composer.Empty) {
      rememberedMove = OpenSwipeAction(entry, openSwipeId, selectedIds, showMoveDialog)
      composer.updateRememberedValue(rememberedMove)
    }
    val moveAction = rememberedMove as () -> Unit
    sourceInformationMarkerEnd(composer)
    val moveSwipeAction = SwipeAction(moveActionWidth, moveColor, moveAction, `ComposableSingletons$WordListScreenKt`.`lambda$97952072`)
    sourceInformationMarkerStart(composer, 2023513938, "CC:CompositionLocal.kt#9igjgp")
    val palette = composer.consume(LocalStellar)
    sourceInformationMarkerEnd(composer)
    val deleteColor = palette.pink.copy(alpha = 0.82f)
    sourceInformationMarkerStart(composer, -70817027, "CC(remember):WordListScreen.kt#9igjgp")
    // Rebuilt when onDelete or entry changes; openSwipeId is not compared.
    val deleteChanged = composer.changed(onDelete) or composer.changedInstance(entry)
    var rememberedDelete = composer.rememberedValue()
    if (deleteChanged || rememberedDelete === Composer.Empty) {
      val onDeleteEntry = onDelete
      val deletedEntry = entry
      val swipeState = openSwipeId
      // Clear the open slot after deleting so it never keeps the removed row's id.
      val deleteLambda: () -> Unit = {
        onDeleteEntry(deletedEntry.id)
        swipeState.value = null
      }
      rememberedDelete = deleteLambda
      composer.updateRememberedValue(rememberedDelete)
    }
    val deleteAction = rememberedDelete as () -> Unit
    sourceInformationMarkerEnd(composer)
    val deleteSwipeAction = SwipeAction(deleteActionWidth, deleteColor, deleteAction, `ComposableSingletons$WordListScreenKt`.`lambda$285612041`)
    val actions = listOf(moveSwipeAction, deleteSwipeAction)
    sourceInformationMarkerStart(composer, -70793497, "CC(remember):WordListScreen.kt#9igjgp")
    // Rebuilt only when entry changes, like the move action.
    val toggleChanged = composer.changedInstance(entry)
    var rememberedToggle = composer.rememberedValue()
    if (toggleChanged || rememberedToggle === Composer.Empty) {
      rememberedToggle = OpenSwipeToggle(entry, openSwipeId)
      composer.updateRememberedValue(rememberedToggle)
    }
    val onOpenChange = rememberedToggle as (Boolean) -> Unit
    sourceInformationMarkerEnd(composer)
    // isDragging reaches the row content through WordRowContent, which gives the dragged row its
    // shadow.
    SwipeRevealActions(
      isOpen = isOpen,
      canSwipe = canSwipe,
      rawActions = actions,
      onOpenChange = onOpenChange,
      rememberComposableLambda(
        -2020101311,
        true,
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
        ),
        composer,
        54,
      ),
      composer,
      24576,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
