/*
 * Function value that returns whatever the view model's `isWordSaved` reports for a word.
 */
package com.vellerio.wordbuddy.ui

/** Named bridge for `isWordSaved`. */
class IsWordSavedRef(private val viewModel: VocabViewModel) : (String) -> Boolean {
    override fun invoke(word: String): Boolean = viewModel.isWordSaved(word)
}
