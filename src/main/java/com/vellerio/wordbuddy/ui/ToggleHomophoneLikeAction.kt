package com.vellerio.wordbuddy.ui

/**
 * Can be passed wherever a (Long) -> Unit is expected; forwards the answer id.
 */
internal class ToggleHomophoneLikeAction(private val viewModel: VocabViewModel) : (Long) -> Unit {
    override fun invoke(answerId: Long) = viewModel.toggleHomophoneLike(answerId)
}
