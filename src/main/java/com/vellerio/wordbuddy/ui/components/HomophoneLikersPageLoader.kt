package com.vellerio.wordbuddy.ui.components

import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.WordHomophone

/** Loads a likers page for [tip] through [load]. */
internal class HomophoneLikersPageLoader(
    private val load: suspend (Long, Int) -> HomophoneLikersPage,
    private val tip: WordHomophone,
) {
    /**
     * The tip id is fixed at construction, so callers supply only the page offset.
     */
    suspend fun invoke(offset: Int): HomophoneLikersPage = load(tip.id, offset)
}
