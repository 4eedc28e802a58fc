package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.isWordSaved]. */
internal class IsWordSavedRef(private val receiver: VocabViewModel) : Function1<String, Boolean> {
    /**
     * Returns the view model's answer directly, and this wrapper keeps no cache.
     */
    override fun invoke(word: String) = receiver.isWordSaved(word)
}
