package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

/**
 * Forwards the entry id and its definitions unchanged to saveUserNotes.
 */
internal class SaveUserNotesAction(private val viewModel: VocabViewModel) : (String, List<Definition>) -> Unit {
    override fun invoke(entryId: String, definitions: List<Definition>) = viewModel.saveUserNotes(entryId, definitions)
}
