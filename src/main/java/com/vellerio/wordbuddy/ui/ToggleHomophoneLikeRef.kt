package com.vellerio.wordbuddy.ui

/**
 * Each call forwards the pair id, and repeated calls all pass straight through.
 */
internal class ToggleHomophoneLikeRef(private val receiver: VocabViewModel) : Function1<Long, Unit> {
    override fun invoke(pairId: Long) = receiver.toggleHomophoneLike(pairId)
}
