package com.vellerio.wordbuddy.ui

/**
 * Each call forwards the tip id, and repeated calls all pass straight through.
 */
internal class ToggleHomophoneLikeRef(private val receiver: VocabViewModel) : Function1<Long, Unit> {
    override fun invoke(id: Long) = receiver.toggleHomophoneLike(id)
}
