/*
 * Suspending callable that hands the JSON string to the view model's importNotebookJson and
 * returns its NotebookImportResult unchanged.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.NotebookImportResult

class ImportNotebookJsonRef(private val viewModel: VocabViewModel) {
    suspend operator fun invoke(json: String): NotebookImportResult = viewModel.importNotebookJson(json)
}
