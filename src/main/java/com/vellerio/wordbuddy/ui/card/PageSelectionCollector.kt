package com.vellerio.wordbuddy.ui.card

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class PageSelectionCollector(
    private val onPageSelected: (Int) -> Unit,
    private val total: Int,
    private val onNearEnd: () -> Unit,
    private val reportedPage: MutableIntState,
) : FlowCollector<Int> {
    /**
     * With total 20, every emit of page 16 or later calls onNearEnd again; totals of 4 or less
     * trigger it on page 0.
     */
    override suspend fun emit(value: Int) {
        reportedPage.intValue = value
        onPageSelected(value)
        // Ask for more cards once the pager gets close to the last page.
        if (value >= total - 4) onNearEnd()
    }
}
