/*
 * Closes any open swipe row, stores this entry in pendingFavoriteEntry and raises
 * showFavoriteToDialog, writing these three shared states in that order on each call.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry

internal class OpenFavoriteDialog(
    private val entry: VocabEntry,
    private val swipeOpenId: androidx.compose.runtime.MutableState<Long?>,
    private val pendingFavoriteEntry: androidx.compose.runtime.MutableState<VocabEntry?>,
    private val showFavoriteToDialog: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        swipeOpenId.value = null
        pendingFavoriteEntry.value = entry
        showFavoriteToDialog.value = true
    }
}
