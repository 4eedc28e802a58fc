/*
 * Function value that forwards a word and its list of user definitions, unchanged, to the view
 * model's `loadUserNotes`.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

/** Named bridge for `loadUserNotes`. */
class LoadUserNotesRef(private val viewModel: VocabViewModel) : (String, List<Definition>) -> Unit {
    override fun invoke(word: String, userDefs: List<Definition>) =
        viewModel.loadUserNotes(word, userDefs)
}
