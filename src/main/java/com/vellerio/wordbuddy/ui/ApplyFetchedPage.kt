package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordPage

/**
 * Applies a fetched page to the repository.
 *
 * Merged pages (with [mergeOnly], or seek pages once the heads are ready) are also persisted in the background.
 */
internal fun VocabViewModel.applyFetchedPage(
    mergeOnly: Boolean,
    id: Long,
    page: WordPage,
    fromIndex: Int,
    reset: Boolean,
) {
    when {
        mergeOnly -> {
            repo.mergeDetails(id, page)
            // Empty pages skip the background persist. Seek windows and first or next pages are
            // only applied in memory, never persisted here.
            if (page.items.isNotEmpty()) dbPersistAsync(page.items)
        }
        fromIndex > 0 && id in headsReady -> {
            repo.mergeDetails(id, page)
            if (page.items.isNotEmpty()) dbPersistAsync(page.items)
        }
        fromIndex > 0 -> repo.applySeekWindow(id, page, fromIndex)
        reset -> repo.applyFirstPage(id, page)
        else -> repo.applyNextPage(id, page)
    }
}
