/*
 * Holds one example sentence as English text paired with its Chinese counterpart.
 */
package com.vellerio.wordbuddy.data

data class ExampleSentence(
    val english: String,
    val chinese: String
)
