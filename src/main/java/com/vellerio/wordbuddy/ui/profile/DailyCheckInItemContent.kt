/*
 * Draws one day cell of a daily check-in list and decides what a tap on it does, based on login
 * state and that day's flags.
 */
package com.vellerio.wordbuddy.ui.profile

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.vellerio.wordbuddy.ui.design.sdp
import java.time.LocalDate

@Composable
internal fun LazyItemScope.DailyCheckInItemContent(
    items: List<CheckInDaySlot>,
    index: Int,
    loggedIn: Boolean,
    onCheckIn: () -> Unit,
    onMakeupDay: (LocalDate) -> Unit,
) {
    val item = items[index]
    val cellModifier = Modifier.width(sdp(48))
    // Keyed on every captured value, so the tap lambda is rebuilt whenever any of them changes.
    val onTap: () -> Unit = remember(loggedIn, onCheckIn, item, onMakeupDay) {
        {
            // Order matters: a logged-out tap always calls onCheckIn, even on a claimed or future
            // day; a day matching no branch does nothing.
            when {
                !loggedIn -> onCheckIn()
                item.claimed || item.isFuture -> { /* no-op */ }
                item.isClaimTarget -> onCheckIn()
                item.canMakeup -> onMakeupDay(item.date)
            }
        }
    }
    CheckInDayCell(
        item = item,
        cellModifier = cellModifier,
        onClick = onTap
    )
}
