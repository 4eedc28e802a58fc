/*
 * Fetches one leaderboard page from the API for the board and period currently held in state.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.LeaderboardPage
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchLeaderboard

suspend fun loadLeaderboard(api: WordBuddyApi, auth: String, board: MutableState<String>, period: MutableState<String>): LeaderboardPage {

    // Both states are read once, when the call runs. Later changes need a new call. The literal 50
    // is a fixed argument.
    return api.fetchLeaderboard(board.value, period.value, 50, auth)

}
