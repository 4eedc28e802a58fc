package com.vellerio.wordbuddy.ui

/**
 * Forwards the md5 key unchanged; the toggled state lives in the view model.
 */
class ToggleRevealRef(private val viewModel: VocabViewModel) {
    operator fun invoke(md5: Long) {
        viewModel.toggleReveal(md5)
    }
}
