/*
 * Renders one favorite tile in a lazy grid, looked up by index, and connects its selection toggle,
 * play action and unfavorite action to state shared with the caller. The removing and selected
 * sets of clip ids are MutableStates that every tile reads to show its status. Unfavoriting hands
 * both sets and the list state to unfavoriteIds, together with a one-element list holding this
 * clip's id.
 */
package com.vellerio.wordbuddy.ui.shorts

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.WordBuddyApi
import kotlinx.coroutines.CoroutineScope

internal class FavoriteItemContent(
    private val items: List<ShortClip>,
    private val onOpenVideo: (ShortClip) -> Unit,
    private val authToken: String,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val api: WordBuddyApi,
    private val context: Context,
    private val removing: MutableState<Set<String>>,
    private val selected: MutableState<Set<String>>,
    private val itemsState: MutableState<List<ShortClip>>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must fall within items; an out-of-range index throws.
        val clip = items[index]
        FavoriteCard(
            clip = clip,
            isRemoving = clip.id in removing.value,
            isSelected = clip.id in selected.value,
            onToggleSelected = {
                // Selection is locked while a removal is in progress.
                if (removing.value.isEmpty()) {
                    // Toggling builds a new set instead of mutating the old one, so the assignment
                    // to value is what changes the state: with {a} selected, tapping a gives {}
                    // and tapping b gives {a, b}.
                    selected.value =
                        if (clip.id in selected.value) {
                            selected.value - clip.id
                        } else {
                            selected.value + clip.id
                        }
                }
            },
            onPlay = { onOpenVideo(clip) },
            onUnfavorite = {
                unfavoriteIds(
                    authToken, onRequireLogin, scope, removing, context, api,
                    itemsState, selected, listOf(clip.id)
                )
            }
        )
    }
}
