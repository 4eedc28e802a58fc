/*
 * Wraps the repository's openCachedNotebook call for nextId as a suspending block.
 */
package com.vellerio.wordbuddy.ui

/** Suspending block `openCachedNotebook`. */
internal class OpenCachedNotebookBlock(
    private val model: VocabViewModel,
    private val nextId: Long,
) {
    suspend fun execute() {
        model.repo.openCachedNotebook(nextId)
    }
}
