/*
 * Deletes one entry by id once any open swipe row is closed.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry

internal class DeleteEntryAction(
    private val onDelete: Function1<Long, Unit>,
    private val entry: VocabEntry,
    private val swipeOpenId: androidx.compose.runtime.MutableState<Long?>
) : Function0<Unit> {
    override fun invoke() {
        // The open-row id is cleared before onDelete runs.
        swipeOpenId.value = null
        onDelete(entry.id)
    }
}
