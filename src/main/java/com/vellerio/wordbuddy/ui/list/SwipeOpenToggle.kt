/*
 * Tracks which single row has its swipe actions open.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry

internal class SwipeOpenToggle(
    private val entry: VocabEntry,
    private val swipeOpenId: androidx.compose.runtime.MutableState<Long?>
) : Function1<Boolean, Unit> {
    override fun invoke(open: Boolean) {
        swipeOpenId.value = if (open) {
            entry.id
        } else {
            // A close clears the id only when this row holds it, so it never shuts another row.
            if (swipeOpenId.value == entry.id) null else swipeOpenId.value
        }
    }
}
