/*
 * Closes any open swipe row and opens the move dialog for this one entry.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry

internal class OpenMoveDialog(
    private val entry: VocabEntry,
    private val swipeOpenId: androidx.compose.runtime.MutableState<Long?>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Long>>,
    private val showMoveDialog: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        swipeOpenId.value = null
        // The whole selection is replaced by this single id, so any earlier selection is dropped.
        selectedIds.value = setOf(entry.id)
        showMoveDialog.value = true
    }
}
