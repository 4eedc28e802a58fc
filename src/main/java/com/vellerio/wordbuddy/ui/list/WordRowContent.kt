/*
 * Renders one word row, deciding whether its meaning shows and wiring click handlers into
 * WordRowBody. Each composition derives the reveal state from VocabUiState, remembers click
 * objects that run the preview callback before revealing or speaking, and passes fixed no-op
 * handlers for clearing the selection and for long press.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState

internal class WordRowContent(
    private val entry: VocabEntry,
    private val ui: VocabUiState,
    private val cappedWordColumn: Dp,
    private val meaningStyle: androidx.compose.ui.text.TextStyle,
    private val meaningBlockHeight: Dp,
    private val isDragging: Boolean,
    private val onPreviewEntry: Function1<Long, Unit>?,
    private val onReveal: Function1<Long, Unit>,
    private val onSpeak: Function1<VocabEntry, Unit>,
    private val lastClickedEntryId: androidx.compose.runtime.MutableState<Long?>
) {
    @Composable
    operator fun invoke() {
        // Reveal state is the equality of two flags: with definitions hidden, only ids in
        // revealedIds show; with them shown, those ids are hidden. For example, hideDefinitions
        // false and the id absent gives false == false, so the meaning is revealed.
        val isRevealed = ui.hideDefinitions == ui.revealedIds.contains(entry.id)
        val rowModifier = if (isDragging) Modifier.shadow(elevation = 8.dp) else Modifier
        // Both clicks record this entry as last clicked and call the preview callback, if given,
        // before revealing or speaking. Each is rebuilt when entry or its callbacks change;
        // lastClickedEntryId is not compared, so the first holder passed is kept.
        val onRevealClick = remember(entry, onPreviewEntry, onReveal) { PreviewAndRevealClick(entry, onPreviewEntry, onReveal, lastClickedEntryId) }
        val onSpeakClick = remember(entry, onPreviewEntry, onSpeak) { PreviewAndSpeakClick(entry, onPreviewEntry, onSpeak, lastClickedEntryId) }
        // One reveal click serves both the word toggle and the word-and-meaning click, and inline
        // selection is always off.
        WordRowBody(
            entry = entry,
            meaningRevealed = isRevealed,
            wordColumnWidth = cappedWordColumn,
            meaningStyle = meaningStyle,
            meaningBlockHeight = meaningBlockHeight,
            matchContentWidth = true,
            inlineSelected = false,
            onToggleWordSelected = onRevealClick,
            onSpeak = onSpeakClick,
            onClearSelection = NoOpAction,
            onWordAndMeaningClick = onRevealClick,
            rowModifier = rowModifier,
            onTextLongPress = NoOpTextLongPress,
        )
    }
}
