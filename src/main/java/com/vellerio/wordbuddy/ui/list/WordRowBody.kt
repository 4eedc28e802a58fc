/*
 * Draws one row of the word list and works out which row counts as the top of a scrolled list.
 * WordRowBody sets three parts side by side: a word column of fixed width, a meaning block that
 * takes the rest of the width, and a speak icon. Every tap and long press goes straight out to a
 * caller callback. The only state the row keeps is the speak icon's pressed flag, which the
 * gesture handler shares with the icon's tint. topWordIndex reads only a LazyListState's layout
 * info and does not depend on the row.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * One word of the list: the word and its IPA in a column of [wordColumnWidth], its meaning in a
 * block of [meaningBlockHeight] (a plain bar while hidden, "…" until a stub row's details arrive),
 * and a speak button. A tap on the word calls [onToggleWordSelected], a long press on it
 * [onTextLongPress] ([onClearSelection] while it is selected); a tap on the meaning calls [onWordAndMeaningClick]. [inlineSelected] marks the
 * word as selected, its mark as wide as the word with [matchContentWidth].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun WordRowBody(
    entry: VocabEntry,
    meaningRevealed: Boolean,
    wordColumnWidth: Dp,
    meaningStyle: TextStyle,
    meaningBlockHeight: Dp,
    matchContentWidth: Boolean,
    inlineSelected: Boolean,
    onToggleWordSelected: () -> Unit,
    onSpeak: () -> Unit = {},
    onClearSelection: () -> Unit,
    onWordAndMeaningClick: () -> Unit,
    rowModifier: Modifier = Modifier,
    onTextLongPress: () -> Unit = {},
) {
    // Remembered once per row and handed to awaitWordRowSpeakTap on every gesture; the icon below
    // reads it for its tint, so a change recolours only this row's icon.
    val speakPressed = remember { mutableStateOf(false) }
    // When entry.meaning is blank, the labels of all definitions are joined with a full-width
    // semicolon, e.g. labels "n. dog" and "v. follow" give "n. dog；v. follow". With no definitions
    // the join gives an empty string, so meaning stays blank and the "…" branch below is taken.
    val meaning = entry.meaning.ifBlank { entry.definitions.joinToString("；") { it.label } }
    Row(
        rowModifier
            .fillMaxWidth()
            .background(Stellar.surface)
            .padding(horizontal = sdp(14), vertical = sdp(8)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tap always toggles selection, but the long-press target is picked at each
        // recomposition: while inlineSelected is true a long press clears the selection, otherwise
        // it calls onTextLongPress.
        Column(Modifier.width(wordColumnWidth).combinedClickable(onClick = onToggleWordSelected, onLongClick = if (inlineSelected) onClearSelection else onTextLongPress)) {
            // Without matchContentWidth the tinted highlight fills the whole word column; with it
            // the highlight wraps only the check icon and the word. The clip comes before the
            // background so the tint gets rounded corners.
            Row(
                (if (matchContentWidth) Modifier else Modifier.fillMaxWidth())
                    .clip(RoundedCornerShape(sdp(6)))
                    .background(if (inlineSelected) Stellar.cyan.copy(alpha = 0.18f) else Stellar.surface),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (inlineSelected) {
                    // The 16 sdp check icon sits inside the fixed-width column, so a selected word
                    // has less room and may ellipsize sooner than the same word unselected.
                    Icon(Icons.Filled.CheckCircle, "已选", Modifier.size(sdp(16)).padding(end = sdp(2)), Stellar.cyan)
                }
                Text(entry.text, color = Stellar.headword, fontSize = ssp(17), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            (entry.ipaUs ?: entry.ipaUk)?.let { Text("/$it/", color = Stellar.onSurfaceVariant, fontSize = ssp(12), maxLines = 1) }
        }
        // weight(1f) gives this block all width left after the fixed word column, the 10 sdp gaps
        // and the 22 sdp icon. The fixed meaningBlockHeight keeps rows the same height whether the
        // meaning is hidden, pending, or two lines long.
        Box(Modifier.weight(1f).height(meaningBlockHeight).clickable(onClick = onWordAndMeaningClick), contentAlignment = Alignment.CenterStart) {
            when {
                // The hidden check comes first, so a hidden meaning shows the bar even when there
                // is no meaning text yet. The semantics label gives screen readers something to
                // announce for the bar.
                !meaningRevealed -> Box(
                    Modifier.fillMaxWidth().height(sdp(16)).clip(RoundedCornerShape(sdp(4))).background(Stellar.surfaceHigh)
                        .semantics { contentDescription = "释义已隐藏" },
                )
                // Reached only when both entry.meaning and every definition label are empty.
                meaning.isBlank() -> Text("…", style = meaningStyle)
                else -> Text(meaning, style = meaningStyle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // pointerInput is keyed on onSpeak, so passing a new callback restarts the gesture loop.
        // awaitEachGesture runs awaitWordRowSpeakTap once per gesture, and the icon has no
        // clickable of its own.
        Icon(
            Icons.AutoMirrored.Filled.VolumeUp, "朗读",
            Modifier.size(sdp(22)).pointerInput(onSpeak) { awaitEachGesture { awaitWordRowSpeakTap(onSpeak, speakPressed) } },
            if (speakPressed.value) Stellar.cyanBright else Stellar.cyan,
        )
    }
}

/** The index of the word at the top of the list: the first row, or the next once it is mostly scrolled away. */
internal fun topWordIndex(listState: LazyListState): Int {
    // With nothing laid out yet, this falls back to the state's firstVisibleItemIndex.
    val first = listState.layoutInfo.visibleItemsInfo.firstOrNull() ?: return listState.firstVisibleItemIndex
    // The first visible item counts only while its midpoint is not above the viewport start. For
    // example, with viewportStartOffset 0 and size 100, an offset of -60 gives -10 < 0, so index+1
    // is returned; an offset of -40 gives 10, so the item's own index is returned.
    return if (first.offset + first.size / 2 < listState.layoutInfo.viewportStartOffset) first.index + 1 else first.index
}
