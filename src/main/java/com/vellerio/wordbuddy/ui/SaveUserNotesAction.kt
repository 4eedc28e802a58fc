/*
 * Passes a word and its list of definitions to VocabViewModel.saveUserNotes and returns nothing to
 * the caller.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

internal class SaveUserNotesAction(private val viewModel: VocabViewModel) : (String, List<Definition>) -> Unit {
    override fun invoke(word: String, definitions: List<Definition>) = viewModel.saveUserNotes(word, definitions)
}
