/*
 * Suspending callable that returns the string from the view model's exportNotebookJson, so it must
 * be called from a coroutine.
 */
package com.vellerio.wordbuddy.ui

class ExportNotebookJsonRef(private val viewModel: VocabViewModel) {
    suspend operator fun invoke(): String = viewModel.exportNotebookJson()
}
