/*
 * Orders entries by text after lowercasing both sides with Locale.ROOT, so case never changes the
 * order.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry

import java.util.Comparator
import java.util.Locale

class TextAscending<T> : Comparator<VocabEntry> {
    override fun compare(a: VocabEntry, b: VocabEntry): Int =
        compareValues(a.text.lowercase(Locale.ROOT), b.text.lowercase(Locale.ROOT))
}
