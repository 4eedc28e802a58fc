package com.vellerio.wordbuddy.ui

/**
 * Synchronous Boolean check for the given word, forwarded to the view model.
 */
class IsWordSavedRef(private val viewModel: VocabViewModel) {
    operator fun invoke(word: String): Boolean = viewModel.isWordSaved(word)
}
