package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

/** References [VocabViewModel.updateDefinitions]. */
internal class UpdateDefinitionsRef(private val receiver: VocabViewModel) : Function2<Long, List<Definition>, Unit> {
    /**
     * Entry ids are Long here, unlike the String entry id in SubmitHomophoneRef.
     */
    override fun invoke(entryId: Long, definitions: List<Definition>) = receiver.updateDefinitions(entryId, definitions)
}
