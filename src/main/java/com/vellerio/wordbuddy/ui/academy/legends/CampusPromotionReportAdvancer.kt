package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Hands advance the State itself rather than its current lambda, so no callback is captured here.
 */
private class CampusPromotionReportAdvancer(
    private val ready: MutableState<Boolean>,
    private val page: MutableState<ReportPage>,
    private val latestComplete: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() =
        advance(ready, page, latestComplete)
}
