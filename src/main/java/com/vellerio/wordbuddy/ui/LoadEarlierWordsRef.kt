/*
 * No-argument callable that forwards each call to the view model's loadEarlierWords.
 */
package com.vellerio.wordbuddy.ui

class LoadEarlierWordsRef(private val viewModel: VocabViewModel) {
    operator fun invoke() {
        viewModel.loadEarlierWords()
    }
}
