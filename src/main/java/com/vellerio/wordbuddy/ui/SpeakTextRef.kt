package com.vellerio.wordbuddy.ui

/** Named bridge for `speakText`. */
class SpeakTextRef(private val viewModel: VocabViewModel) : (String) -> Unit {
    /**
     * Text is forwarded verbatim, and empty or blank input is not filtered.
     */
    override fun invoke(text: String) = viewModel.speakText(text)
}
