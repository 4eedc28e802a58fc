package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.HomophoneLikersPage

/**
 * Forwards the tip id and page offset unchanged to the view model.
 */
class HomophoneLikersLoader(private val viewModel: VocabViewModel) {
    suspend operator fun invoke(id: Long, offset: Int): HomophoneLikersPage {
        return viewModel.loadHomophoneLikers(id, offset)
    }
}
