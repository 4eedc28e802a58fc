/*
 * Renders one word-list row in one of three modes, picked on each call. In selection mode the row
 * shows an inline selection toggle. In a locked catalog a swipe reveals a favorite action.
 * Otherwise the row is draggable, and a swipe reveals delete. Every row shares the MutableState
 * holders passed to the constructor, so a change made in one row, such as which row is swiped
 * open, recomposes the others.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.VocabUiState
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.lookup.Stellar

// Content of a single row of the word list, rendered for each index of itemsIndexed.
internal class WordListItemContent(
    private val items: List<VocabEntry>,
    private val ui: VocabUiState,
    private val cappedWordColumn: Dp,
    private val meaningStyle: TextStyle,
    private val meaningBlockHeight: Dp,
    private val catalogLocked: Boolean,
    private val dragDropState: DragDropState,
    private val selectedEntire: MutableState<Boolean>,
    private val excludedIds: MutableState<Set<Long>>,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedEntries: MutableState<Map<Long, VocabEntry>>,
    private val openSwipeId: MutableState<Long?>,
    private val pendingFavoriteEntry: MutableState<VocabEntry?>,
    private val showFavoriteToDialog: MutableState<Boolean>,
    private val onPreviewEntry: (VocabEntry) -> Unit,
    private val onReveal: (VocabEntry) -> Unit,
    private val onSpeak: (VocabEntry) -> Unit,
    private val lastClickedEntryId: MutableState<Long?>,
    private val reordering: Boolean,
    private val onDelete: (VocabEntry) -> Unit,
    private val showMoveDialog: MutableState<Boolean>,
) {
    /**
     * itemScope is passed in so that the drag branch can call DraggableItem on the lazy list's
     * item scope.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or this lookup throws.
        val entry = items[index]

        // When the whole book is selected, everything except the excluded ids counts as selected.
        val selected = if (selectedEntire.value) !excludedIds.value.contains(entry.id) else selectedIds.value.contains(entry.id)
        if (selectionMode.value) {
            // With hideDefinitions true, the meaning shows only for ids in revealedIds. With it
            // false, revealedIds instead lists hidden ones. For example, false == (id not in set →
            // false) gives true, so the meaning is shown.
            val revealed = ui.hideDefinitions == (entry.id in ui.revealedIds)
            // Keyed on selected because the lambda captures it; without the key a stale value
            // would flip the selection the wrong way on the next tap.
            val onToggleWord = remember(entry, selected) {
                {
                    if (selectedEntire.value) {
                        // In whole-book mode, deselecting means adding the id to excludedIds, and
                        // reselecting removes it.
                        excludedIds.value = if (selected) excludedIds.value + entry.id else excludedIds.value - entry.id
                    } else {
                        selectedIds.value = if (selected) selectedIds.value - entry.id else selectedIds.value + entry.id
                    }
                    // selectedEntries mirrors every toggle by id, so the full entries stay
                    // available alongside the id sets in both modes.
                    selectedEntries.value = if (selected) selectedEntries.value - entry.id else selectedEntries.value + (entry.id to entry)
                }
            }
            WordRowBody(entry = entry, meaningRevealed = revealed, wordColumnWidth = cappedWordColumn, meaningStyle = meaningStyle, meaningBlockHeight = meaningBlockHeight, matchContentWidth = true, inlineSelected = selected, onToggleWordSelected = onToggleWord, onClearSelection = {}, onWordAndMeaningClick = {})
        } else if (catalogLocked) {
            // openSwipeId holds at most one id, so opening this row's swipe implicitly closes any
            // other open row.
            val isOpen = openSwipeId.value == entry.id
            val actionWidth = sdp(96)
            val actionColor = Stellar.gold.copy(alpha = 0.88f)

            // Closing sets null rather than removing only this id, since just one row can be open.
            val onSwipeOpenChange = remember(entry) {
                { open: Boolean -> openSwipeId.value = if (open) entry.id else null }
            }
            val onFavorite = remember(entry) {
                {
                    pendingFavoriteEntry.value = entry
                    // The swipe is closed before the dialog opens, so the row does not stay
                    // revealed behind it.
                    openSwipeId.value = null
                    showFavoriteToDialog.value = true
                }
            }
            SwipeRevealAction(
                isOpen,
                true,
                actionWidth,
                actionColor,
                onSwipeOpenChange,
                onFavorite,
                { Icon(Icons.Filled.Star, contentDescription = null) },
            ) {
                WordRowBody(
                    entry = entry,
                    meaningRevealed = ui.hideDefinitions == (entry.id in ui.revealedIds),
                    wordColumnWidth = cappedWordColumn,
                    meaningStyle = meaningStyle,
                    meaningBlockHeight = meaningBlockHeight,
                    matchContentWidth = true,
                    inlineSelected = false,
                    onToggleWordSelected = {},
                    onSpeak = { onSpeak(entry) },
                    onClearSelection = {},
                    onWordAndMeaningClick = {
                        lastClickedEntryId.value = entry.id
                        if (ui.hideDefinitions) onReveal(entry) else onPreviewEntry(entry)
                    },
                )
            }
        } else {
            itemScope.DraggableItem(dragDropState, index) {
                // Swiping here is enabled only while not reordering, so a swipe and a drag do not
                // act on the row at once.
                SwipeRevealAction(
                    openSwipeId.value == entry.id,
                    !reordering,
                    sdp(96),
                    MaterialTheme.colorScheme.error,
                    { open: Boolean -> openSwipeId.value = if (open) entry.id else null },
                    {
                        // Clears the open row before deleting, so openSwipeId never points at an
                        // entry that has been removed.
                        openSwipeId.value = null
                        onDelete(entry)
                    },
                    { Icon(Icons.Filled.Delete, contentDescription = null) },
                ) {
                    // Here, toggling a word replaces the whole selection with just this id and
                    // opens the move dialog, so that it moves a single entry.
                    WordRowBody(
                        entry = entry,
                        meaningRevealed = ui.hideDefinitions == (entry.id in ui.revealedIds),
                        wordColumnWidth = cappedWordColumn,
                        meaningStyle = meaningStyle,
                        meaningBlockHeight = meaningBlockHeight,
                        matchContentWidth = true,
                        inlineSelected = false,
                        onToggleWordSelected = {
                            selectedIds.value = setOf(entry.id)
                            showMoveDialog.value = true
                        },
                        onSpeak = { onSpeak(entry) },
                        onClearSelection = {},
                        onWordAndMeaningClick = {
                            lastClickedEntryId.value = entry.id
                            if (ui.hideDefinitions) onReveal(entry) else onPreviewEntry(entry)
                        },
                    )
                }
            }
        }
    }
}
