/*
 * Routes a fetched notebook page to one repository write, chosen by the merge flag, start index
 * and reset flag.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordPage

/** Applies a bundled page to repository state. */
internal class BundledPageApplier(
    private val mergeOnly: Boolean,
    private val fromIndex: Int,
    private val model: VocabViewModel,
    private val id: Long,
    private val page: WordPage,
    private val reset: Boolean,
) {
    fun apply() {
        when {
            // Order matters: fromIndex 40 with heads ready merges details and never reaches
            // applySeekWindow.
            mergeOnly || (fromIndex > 0 && id in model.headsReady) ->
                model.repo.mergeDetails(id, page)

            fromIndex > 0 -> model.repo.applySeekWindow(id, page, fromIndex)
            reset -> model.repo.applyFirstPage(id, page)
            else -> model.repo.applyNextPage(id, page)
        }
    }
}
