/*
 * Exposes VocabViewModel.setDefaultNotebook as a Long-to-Unit function value.
 */
package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.setDefaultNotebook]. */
internal class SetDefaultNotebookRef(private val receiver: VocabViewModel) : Function1<Long, Unit> {
    /**
     * The notebook id is forwarded unchanged.
     */
    override fun invoke(notebookId: Long) = receiver.setDefaultNotebook(notebookId)
}
