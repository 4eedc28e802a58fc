package com.vellerio.wordbuddy.ui

/**
 * Both the md5 key and the word text are forwarded together, unchanged.
 */
class NoteVisibleWordRef(private val viewModel: VocabViewModel) {
    operator fun invoke(md5: Long, word: String) {
        viewModel.noteVisibleWord(md5, word)
    }
}
