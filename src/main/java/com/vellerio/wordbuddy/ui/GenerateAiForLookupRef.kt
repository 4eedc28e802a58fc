/*
 * Function value that forwards a word to the view model's `generateAiForLookup`.
 */
package com.vellerio.wordbuddy.ui

/** Named bridge for `generateAiForLookup`. */
class GenerateAiForLookupRef(private val viewModel: VocabViewModel) : (String) -> Unit {
    override fun invoke(word: String) = viewModel.generateAiForLookup(word)
}
