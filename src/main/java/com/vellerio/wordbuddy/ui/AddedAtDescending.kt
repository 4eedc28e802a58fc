/*
 * Orders vocabulary entries by addedAtMillis descending by swapping the arguments, so the newest
 * entry sorts first.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry

import java.util.Comparator

class AddedAtDescending<T> : Comparator<VocabEntry> {
    override fun compare(a: VocabEntry, b: VocabEntry): Int = compareValues(b.addedAtMillis, a.addedAtMillis)
}
