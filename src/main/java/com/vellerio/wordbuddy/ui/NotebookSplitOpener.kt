/*
 * Opens the card of the first word in the list, but only when split mode is on and no card is
 * already open.
 */
package com.vellerio.wordbuddy.ui

import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.VocabEntry

class NotebookSplitOpener(
    private val useNotebookSplit: Boolean,
    private val viewModel: VocabViewModel,
    private val words: State<List<VocabEntry>>,
) {
    fun open() {
        // The useNotebookSplit flag is fixed when the object is built, and words is read when open
        // runs. An empty list or an open card makes the call do nothing, so calling again leaves
        // the current card in place.
        if (useNotebookSplit && words.value.isNotEmpty() && viewModel.currentCard() == null) {
            viewModel.openCard(words.value.first().id, false)
        }
    }
}
