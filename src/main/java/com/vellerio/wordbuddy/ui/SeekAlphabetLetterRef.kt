/*
 * Callable that passes the given letter unchanged to the view model's seekAlphabetLetter.
 */
package com.vellerio.wordbuddy.ui

class SeekAlphabetLetterRef(private val viewModel: VocabViewModel) {
    operator fun invoke(letter: Char) {
        viewModel.seekAlphabetLetter(letter)
    }
}
