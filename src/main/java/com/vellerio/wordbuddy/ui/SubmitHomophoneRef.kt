package com.vellerio.wordbuddy.ui

/**
 * The word is a String here, and the tip's content follows it.
 */
internal class SubmitHomophoneRef(private val receiver: VocabViewModel) : Function2<String, String, Unit> {
    override fun invoke(word: String, content: String) = receiver.submitHomophone(word, content)
}
