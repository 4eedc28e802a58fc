/*
 * Function value that hands a word to the view model's `loadHomophones`.
 */
package com.vellerio.wordbuddy.ui

/** Named bridge for `loadHomophones`. */
class LoadHomophonesRef(private val viewModel: VocabViewModel) : (String) -> Unit {
    override fun invoke(word: String) = viewModel.loadHomophones(word)
}
