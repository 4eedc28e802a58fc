package com.vellerio.wordbuddy.ui

/**
 * Forwards the word id unchanged; the toggled state lives in the view model.
 */
class ToggleRevealRef(private val viewModel: VocabViewModel) {
    operator fun invoke(id: Long) {
        viewModel.toggleReveal(id)
    }
}
