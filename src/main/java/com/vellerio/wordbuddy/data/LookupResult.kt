package com.vellerio.wordbuddy.data

/** A looked-up word and whether it is starred in the active notebook. */
data class LookupResult(val entry: VocabEntry, val saved: Boolean)
