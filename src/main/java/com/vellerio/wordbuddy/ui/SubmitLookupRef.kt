package com.vellerio.wordbuddy.ui

/** Named bridge for `submitLookup`. */
class SubmitLookupRef(private val viewModel: VocabViewModel) : () -> Unit {
    /**
     * Takes no input, so what gets submitted is determined inside the view model.
     */
    override fun invoke() = viewModel.submitLookup()
}
