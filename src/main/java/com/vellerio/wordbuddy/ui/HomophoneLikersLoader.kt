package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.HomophoneLikersPage

/**
 * Forwards the paging cursor and page size unchanged to the view model.
 */
class HomophoneLikersLoader(private val viewModel: VocabViewModel) {
    suspend operator fun invoke(lastSeenLikedAt: Long, limit: Int): HomophoneLikersPage {
        return viewModel.loadHomophoneLikers(lastSeenLikedAt, limit)
    }
}
