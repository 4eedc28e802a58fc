/*
 * Packs the busy flag, the ranking flag and a long state into a no-argument function object that
 * forwards all three to openRanking.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class OpenRankingAction(
    private val busyState: MutableState<Boolean>,
    private val rankingState: MutableState<Boolean>,
    private val rankingOpenedAtState: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        openRanking(busyState, rankingState, rankingOpenedAtState)
    }
}
