/*
 * Hands the source notebook id and word list straight to the repository.
 */
package com.vellerio.wordbuddy.ui

/**
 * 将源生词本内仅保留 [excludeWordIds] 中的词。
 */
fun VocabViewModel.moveEntireNotebook(
    sourceId: Long,
    excludeWordIds: List<Long>,
) {
    repo.retainNotebookWords(sourceId, excludeWordIds)
}
