/*
 * Function value that forwards a notebook id to VocabViewModel.setDefaultNotebook.
 */
package com.vellerio.wordbuddy.ui

internal class SetDefaultNotebookAction(private val viewModel: VocabViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.setDefaultNotebook(id)
}
