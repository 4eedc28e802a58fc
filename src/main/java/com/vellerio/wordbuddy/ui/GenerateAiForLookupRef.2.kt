package com.vellerio.wordbuddy.ui

/**
 * Forwards the image description unchanged to generateAiForLookup on the held view model.
 */
internal class GenerateAiForLookupRef(private val receiver: VocabViewModel) : Function1<String, Unit> {
    override fun invoke(imageDescription: String) = receiver.generateAiForLookup(imageDescription)
}
