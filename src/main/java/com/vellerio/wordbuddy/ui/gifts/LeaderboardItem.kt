/*
 * Renders one leaderboard row, chosen by index from the given list.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.LeaderboardEntry

@Composable
private fun LazyItemScope.LeaderboardItem(
    items: List<LeaderboardEntry>,
    index: Int,
    board: MutableState<String>,
) {
    val entry = items[index]
    // Reading board.value here subscribes this composable to that state, so the row recomposes
    // whenever the board changes.
    LeaderboardRow(entry = entry, board = board.value)
}
