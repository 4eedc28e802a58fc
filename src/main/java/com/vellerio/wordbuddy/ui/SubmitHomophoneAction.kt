package com.vellerio.wordbuddy.ui

/**
 * Argument order is word then content, the same as submitHomophone.
 */
internal class SubmitHomophoneAction(private val viewModel: VocabViewModel) : (String, String) -> Unit {
    override fun invoke(word: String, content: String) = viewModel.submitHomophone(word, content)
}
