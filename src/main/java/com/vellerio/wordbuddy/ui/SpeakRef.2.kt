package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry

/** References [VocabViewModel.speak]. */
internal class SpeakRef(private val receiver: VocabViewModel) : Function1<VocabEntry, Unit> {
    /**
     * Passes the whole entry, not just its word, to the view model.
     */
    override fun invoke(entry: VocabEntry) = receiver.speak(entry)
}
