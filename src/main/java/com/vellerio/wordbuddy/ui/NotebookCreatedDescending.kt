/*
 * Orders notebooks newest first by comparing createdAtMillis with the arguments swapped; equal
 * timestamps compare as 0.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Notebook
import kotlin.comparisons.compareValues

internal class NotebookCreatedDescending : Comparator<Notebook> {
    override fun compare(a: Notebook, b: Notebook): Int =
        compareValues(b.createdAtMillis, a.createdAtMillis)
}
