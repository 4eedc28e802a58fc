/*
 * Function value that hands a whole VocabEntry to the view model's `speak`.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry

/** Named bridge for `speak`. */
class SpeakRef(private val viewModel: VocabViewModel) : (VocabEntry) -> Unit {
    override fun invoke(entry: VocabEntry) = viewModel.speak(entry)
}
