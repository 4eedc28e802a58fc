/*
 * Holds four fixed sort choices; MANUAL is declared first, so its ordinal is zero.
 */
package com.vellerio.wordbuddy.data

enum class SortMode {
    MANUAL,
    TIME_DESC,
    TIME_ASC,
    ALPHA
}
