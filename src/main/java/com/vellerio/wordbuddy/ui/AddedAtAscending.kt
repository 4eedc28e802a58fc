/*
 * Orders vocabulary entries by addedAtMillis ascending, so the earliest-added entry sorts first.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry

import java.util.Comparator

class AddedAtAscending<T> : Comparator<VocabEntry> {
    override fun compare(a: VocabEntry, b: VocabEntry): Int = compareValues(a.addedAtMillis, b.addedAtMillis)
}
