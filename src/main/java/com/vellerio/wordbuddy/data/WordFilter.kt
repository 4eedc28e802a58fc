/*
 * Declares three filter values, ALL, WORDS and PHRASES, with no behaviour attached.
 */
package com.vellerio.wordbuddy.data

enum class WordFilter {
    ALL,
    WORDS,
    PHRASES
}
