/*
 * A suspending function value, so callers need a coroutine; it returns the likers page for an id
 * from an offset.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.HomophoneLikersPage

internal class LoadHomophoneLikersAction(private val viewModel: VocabViewModel) : suspend (Long, Int) -> HomophoneLikersPage {
    override suspend fun invoke(id: Long, offset: Int) = viewModel.loadHomophoneLikers(id, offset)
}
