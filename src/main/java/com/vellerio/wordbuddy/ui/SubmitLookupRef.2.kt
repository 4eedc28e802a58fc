package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.submitLookup]. */
internal class SubmitLookupRef(private val receiver: VocabViewModel) : Function0<Unit> {
    /**
     * Takes no arguments and submits whatever query the view model already holds.
     */
    override fun invoke() = receiver.submitLookup()
}
