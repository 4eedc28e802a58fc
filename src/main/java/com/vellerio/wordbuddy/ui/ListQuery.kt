/*
 * Groups notebook id, filter, sort mode and search text, so queries with equal fields compare
 * equal.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.SortMode
import com.vellerio.wordbuddy.data.WordFilter

internal data class ListQuery(
    val notebookId: Long,
    val filter: WordFilter,
    val sortMode: SortMode,
    val query: String
)
