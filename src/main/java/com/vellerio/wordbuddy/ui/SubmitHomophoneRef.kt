package com.vellerio.wordbuddy.ui

/**
 * The entry id is a String here, unlike the Long ids used elsewhere.
 */
internal class SubmitHomophoneRef(private val receiver: VocabViewModel) : Function2<String, String, Unit> {
    override fun invoke(entryId: String, homophoneWord: String) = receiver.submitHomophone(entryId, homophoneWord)
}
