/*
 * Function value that forwards an id and a list of definitions to the view model's
 * `updateDefinitions`.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.Definition

/** Named bridge for `updateDefinitions`. */
class UpdateDefinitionsRef(private val viewModel: VocabViewModel) :
    (Long, List<Definition>) -> Unit {
    override fun invoke(id: Long, defs: List<Definition>) = viewModel.updateDefinitions(id, defs)
}
