package com.vellerio.wordbuddy.ui

/**
 * Both the word id and the word text are forwarded together, unchanged.
 */
class NoteVisibleWordRef(private val viewModel: VocabViewModel) {
    operator fun invoke(id: Long, word: String) {
        viewModel.noteVisibleWord(id, word)
    }
}
