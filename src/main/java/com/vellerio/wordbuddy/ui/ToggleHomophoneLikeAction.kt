package com.vellerio.wordbuddy.ui

/**
 * Can be passed wherever a (Long) -> Unit is expected; forwards the tip id.
 */
internal class ToggleHomophoneLikeAction(private val viewModel: VocabViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.toggleHomophoneLike(id)
}
