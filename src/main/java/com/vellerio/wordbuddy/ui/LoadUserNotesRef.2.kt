package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

/** References [VocabViewModel.loadUserNotes]. */
internal class LoadUserNotesRef(private val receiver: VocabViewModel) : Function2<String, List<Definition>, Unit> {
    /**
     * Sends the locally saved definitions along with the word to the view model.
     */
    override fun invoke(word: String, locallySaved: List<Definition>) = receiver.loadUserNotes(word, locallySaved)
}
