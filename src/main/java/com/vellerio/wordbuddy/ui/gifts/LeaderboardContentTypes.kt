/*
 * Adapts a per-entry content-type function into an index-based lookup over a fixed leaderboard
 * list.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.LeaderboardEntry

private class LeaderboardContentTypes(
    private val contentType: (LeaderboardEntry) -> Any?,
    private val items: List<LeaderboardEntry>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
