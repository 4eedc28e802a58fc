/*
 * Callable that passes the given notebook id unchanged to the view model's selectNotebook.
 */
package com.vellerio.wordbuddy.ui

class SelectNotebookRef(private val viewModel: VocabViewModel) {
    operator fun invoke(id: Long) {
        viewModel.selectNotebook(id)
    }
}
