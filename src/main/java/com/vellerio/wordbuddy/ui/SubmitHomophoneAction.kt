package com.vellerio.wordbuddy.ui

/**
 * Argument order is entryId then pronunciation, the same as submitHomophone.
 */
internal class SubmitHomophoneAction(private val viewModel: VocabViewModel) : (String, String) -> Unit {
    override fun invoke(entryId: String, pronunciation: String) = viewModel.submitHomophone(entryId, pronunciation)
}
