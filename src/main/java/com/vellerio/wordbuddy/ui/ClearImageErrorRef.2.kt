package com.vellerio.wordbuddy.ui

/**
 * Forwards to clearImageError on the held view model, with no arguments.
 */
internal class ClearImageErrorRef(private val receiver: VocabViewModel) : Function0<Unit> {
    override fun invoke() = receiver.clearImageError()
}
