/*
 * Callable that passes the given id unchanged to the view model's ensureStudyWord.
 */
package com.vellerio.wordbuddy.ui

class EnsureStudyWordRef(private val viewModel: VocabViewModel) {
    operator fun invoke(id: Long) {
        viewModel.ensureStudyWord(id)
    }
}
