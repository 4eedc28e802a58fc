package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState

internal class WordRowContent(
  private val entry: VocabEntry,
  private val ui: VocabUiState,
  private val cappedWordColumn: Float,
  private val meaningStyle: TextStyle,
  private val meaningBlockHeight: Float,
  private val isDragging: Boolean,
  private val onPreviewEntry: ((Long) -> Unit)?,
  private val onReveal: (Long) -> Unit,
  private val onSpeak: (VocabEntry) -> Unit,
  private val lastClickedEntryId: MutableState<Long?>,
) : (Composer, Int) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer, "C762@37225L2,764@37391L257,769@37700L253,754@36647L1345:WordListScreen.kt#rvhy89")
    // Skips only when the low bits equal 0b0010 and the composer allows skipping; the earlier
    // output is then kept.
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-2020101311, changed, -1, "com.vellerio.wordbuddy.ui.list.WordListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WordListScreen.kt:754)")
    }
    // `in` binds tighter than `==`: with definitions hidden, listed ids are shown; otherwise
    // listed ids are hidden.
    val isRevealed = ui.hideDefinitions == entry.id in ui.revealedIds
    sourceInformationMarkerStart(composer, 7877635, "CC(remember):WordListScreen.kt#9igjgp")
    var rememberedNoOp = composer.rememberedValue()
    // Stored once, since nothing the no-op depends on can change.
    if (rememberedNoOp === Composer.Empty) {
      rememberedNoOp = NoOpAction
      composer.updateRememberedValue(rememberedNoOp)
    }
    val noOpAction = rememberedNoOp as () -> Unit
    sourceInformationMarkerEnd(composer)
    // Only the row being dragged gets the 8dp shadow.
    val rowModifier = if (isDragging) Modifier.shadow(elevation = 8.dp) else Modifier
    sourceInformationMarkerStart(composer, 7883202, "CC(remember):WordListScreen.kt#9igjgp")
    // Rebuilt when entry or either callback changes; lastClickedEntryId is not compared, so the
    // first holder passed is kept.
    val revealChanged = composer.changedInstance(entry) or composer.changed(onPreviewEntry) or composer.changed(onReveal)
    var rememberedReveal = composer.rememberedValue()
    if (revealChanged || rememberedReveal === Composer.Empty) {
      rememberedReveal = PreviewAndRevealClick(entry, onPreviewEntry, onReveal, lastClickedEntryId)
      composer.updateRememberedValue(rememberedReveal)
    }
    val onRevealAction = rememberedReveal as () -> Unit
    sourceInformationMarkerEnd(composer)
    sourceInformationMarkerStart(composer, 7893086, "CC(remember):WordListScreen.kt#9igjgp")
    // Same rule as the reveal click, with onSpeak in place of onReveal.
    val speakChanged = composer.changedInstance(entry) or composer.changed(onPreviewEntry) or composer.changed(onSpeak)
    var rememberedSpeak = composer.rememberedValue()
    if (speakChanged || rememberedSpeak === Composer.Empty) {
      rememberedSpeak = PreviewAndSpeakClick(entry, onPreviewEntry, onSpeak, lastClickedEntryId)
      composer.updateRememberedValue(rememberedSpeak)
    }
    val onSpeakAction = rememberedSpeak as () -> Unit
    sourceInformationMarkerEnd(composer)
    // Drag handle and delete button are off here, so the shared no-op fills onDeleteAction.
    WordRowBody(
      entry = entry,
      isRevealed = isRevealed,
      cappedWordColumn = cappedWordColumn,
      meaningStyle = meaningStyle,
      meaningBlockHeight = meaningBlockHeight,
      showDragHandle = false,
      showDeleteAction = false,
      onDeleteAction = noOpAction,
      rowModifier = rowModifier,
      onRevealAction = onRevealAction,
      onSpeakAction = onSpeakAction,
      composer,
      VocabEntry.`$stable` or 0xdb0000,
      0,
      0,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
