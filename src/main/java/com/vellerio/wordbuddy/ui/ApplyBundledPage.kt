/*
 * Routes a bundled page into the repository by merging details, placing a seek window, replacing
 * the first page or appending the next page.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordPage

internal fun VocabViewModel.applyBundledPage(
    mergeOnly: Boolean,
    fromIndex: Int,
    id: Long,
    page: WordPage,
    reset: Boolean,
) {
    when {
        // Merging wins over seeking once heads are ready, so fromIndex 40 with id in headsReady
        // merges.
        mergeOnly || (fromIndex > 0 && id in headsReady) -> repo.mergeDetails(id, page)
        fromIndex > 0 -> repo.applySeekWindow(id, page, fromIndex)
        reset -> repo.applyFirstPage(id, page)
        else -> repo.applyNextPage(id, page)
    }
}
