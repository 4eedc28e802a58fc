/*
 * Pairs a date label with the vocabulary entries grouped under it.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry

data class DateSection(
    val dateLabel: String,
    val entries: List<VocabEntry>,
)
