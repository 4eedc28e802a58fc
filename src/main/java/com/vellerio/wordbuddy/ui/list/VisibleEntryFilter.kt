/*
 * Suspending predicate that keeps non-null entries and returns false for null.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry

internal class VisibleEntryFilter : suspend (VocabEntry?) -> Boolean {
    override suspend fun invoke(entry: VocabEntry?): Boolean = entry != null
}
