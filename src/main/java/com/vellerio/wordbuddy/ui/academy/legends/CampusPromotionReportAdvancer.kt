package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Hands advance the State itself rather than its current lambda, so no callback is captured here.
 */
internal class CampusPromotionReportAdvancer(
    private val ready: MutableState<Boolean>,
    private val page: MutableState<ReportPage>,
    private val latestComplete: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() =
        advance(ready, page, latestComplete)
}

/**
 * Turns the report card to its next page once the current one is ready, or finishes after the
 * grade page. Clearing ready first means a second tap cannot skip a page or finish twice.
 */
internal fun advance(ready: MutableState<Boolean>, page: MutableState<ReportPage>, latestComplete: State<() -> Unit>) {
    if (!ready.value) return
    ready.value = false
    if (page.value == ReportPage.Grade) latestComplete.value() else page.value = ReportPage.entries[page.value.ordinal + 1]
}
