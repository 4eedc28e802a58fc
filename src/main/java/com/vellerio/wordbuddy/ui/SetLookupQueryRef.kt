/*
 * Function value that forwards query text to the view model's `setLookupQuery`.
 */
package com.vellerio.wordbuddy.ui

/** Named bridge for `setLookupQuery`. */
class SetLookupQueryRef(private val viewModel: VocabViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setLookupQuery(query)
}
