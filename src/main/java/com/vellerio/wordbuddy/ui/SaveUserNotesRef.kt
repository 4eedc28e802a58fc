/*
 * Adapts VocabViewModel.saveUserNotes to a two-argument Kotlin function type.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

internal class SaveUserNotesRef(private val receiver: VocabViewModel) : Function2<String, List<Definition>, Unit> {
    /**
     * The word and definitions are forwarded unchanged.
     */
    override fun invoke(word: String, definitions: List<Definition>) = receiver.saveUserNotes(word, definitions)
}
