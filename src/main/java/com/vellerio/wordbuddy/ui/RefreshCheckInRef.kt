package com.vellerio.wordbuddy.ui

/** Named bridge for `refreshCheckIn`. */
class RefreshCheckInRef(private val viewModel: VocabViewModel) : () -> Unit {
    /**
     * Each call delegates again, and nothing is cached or debounced here.
     */
    override fun invoke() = viewModel.refreshCheckIn()
}
