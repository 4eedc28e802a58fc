/*
 * Callable that returns the view model's word count for the given notebook id.
 */
package com.vellerio.wordbuddy.ui

class WordCountInNotebookRef(private val viewModel: VocabViewModel) {
    operator fun invoke(notebookId: Long): Int = viewModel.wordCountInNotebook(notebookId)
}
