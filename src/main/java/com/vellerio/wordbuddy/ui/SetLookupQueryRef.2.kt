package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.setLookupQuery]. */
internal class SetLookupQueryRef(private val receiver: VocabViewModel) : Function1<String, Unit> {
    /**
     * The query text is forwarded unchanged, including an empty string.
     */
    override fun invoke(query: String) = receiver.setLookupQuery(query)
}
