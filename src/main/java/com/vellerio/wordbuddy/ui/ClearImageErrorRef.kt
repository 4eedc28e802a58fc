package com.vellerio.wordbuddy.ui

/** Named bridge for `clearImageError`. */
class ClearImageErrorRef(private val viewModel: VocabViewModel) : () -> Unit {
    /**
     * Keeps no state, so each call reaches the view model again.
     */
    override fun invoke() = viewModel.clearImageError()
}
