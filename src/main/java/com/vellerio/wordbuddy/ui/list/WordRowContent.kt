package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState

internal class WordRowContent(
    private val entry: VocabEntry,
    private val ui: VocabUiState,
    private val cappedWordColumn: Dp,
    private val meaningStyle: androidx.compose.ui.text.TextStyle,
    private val meaningBlockHeight: Dp,
    private val onPreviewEntry: Function1<Long, Unit>?,
    private val onReveal: Function1<Long, Unit>,
    private val onSpeak: Function1<VocabEntry, Unit>,
    private val lastClickedEntryId: androidx.compose.runtime.MutableState<Long?>
) {
    @Composable
    operator fun invoke() {
        // revealedIds inverts the default: with hideDefinitions true a listed id is shown; with it
        // false a listed id is hidden.
        val isRevealed = ui.hideDefinitions == ui.revealedIds.contains(entry.id)
        // Both clicks record this entry as last clicked and call the preview callback, if given,
        // before revealing or speaking.
        WordRowBody(
            entry = entry,
            isRevealed = isRevealed,
            wordColumnWidth = cappedWordColumn,
            meaningTextStyle = meaningStyle,
            meaningBlockHeight = meaningBlockHeight,
            showProgress = false,
            isActiveForTextToSpeech = false,
            onTextLongPress = NoOpTextLongPress,
            onRevealClick = {
                lastClickedEntryId.value = entry.id
                onPreviewEntry?.invoke(entry.id)
                onReveal(entry.id)
            },
            onSpeakClick = {
                lastClickedEntryId.value = entry.id
                onPreviewEntry?.invoke(entry.id)
                onSpeak(entry)
            }
        )
    }
}
