package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.loadHomophones]. */
internal class LoadHomophonesRef(private val receiver: VocabViewModel) : Function1<String, Unit> {
    /**
     * Forwards the word as given, with no trimming or case change here.
     */
    override fun invoke(word: String) = receiver.loadHomophones(word)
}
