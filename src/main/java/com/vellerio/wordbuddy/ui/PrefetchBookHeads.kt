/*
 * Calls loadHeads for the book, passing whether it is currently active.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Notebook

internal suspend fun VocabViewModel.prefetchBookHeads(book: Notebook): Boolean =
    loadHeads(book.id, book.id == _ui.value.activeNotebookId)
