package com.vellerio.wordbuddy.ui

/** Suspending block that calls `retainNotebookWords` for a notebook. */
internal class RetainNotebookWordsBlock(
    private val model: VocabViewModel,
    private val notebookId: Long,
    private val excludeWordIds: List<Long>,
) {
    /**
     * Suspends until the repository call returns, and any exception reaches the caller.
     */
    suspend fun execute() {
        model.repo.retainNotebookWords(notebookId, excludeWordIds)
    }
}
