/*
 * Turns a per-entry key function into an index-based key lookup over one list.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.LeaderboardEntry

private class LeaderboardKeys(
    private val key: (LeaderboardEntry) -> Any,
    private val items: List<LeaderboardEntry>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
