/*
 * Wraps a notebook comparator and breaks its ties by id, higher id first, so notebooks the primary
 * ranks equal still get a fixed order.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Notebook
import kotlin.comparisons.compareValues

internal class NotebookIdDescendingThen(
    private val primary: Comparator<Notebook>
) : Comparator<Notebook> {
    override fun compare(a: Notebook, b: Notebook): Int {
        val byPrimary = primary.compare(a, b)
        if (byPrimary != 0) return byPrimary
        return compareValues(b.id, a.id)
    }
}
