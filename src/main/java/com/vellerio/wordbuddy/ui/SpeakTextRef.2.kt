package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.speakText]. */
internal class SpeakTextRef(private val receiver: VocabViewModel) : Function1<String, Unit> {
    /**
     * Forwards raw text, so callers can speak strings that are not entries.
     */
    override fun invoke(text: String) = receiver.speakText(text)
}
