/*
 * Wraps a notebook and a delete callback as a no-argument action that requests deletion of that
 * notebook.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.Notebook

private class DeleteNotebookAction(
    private val onDeleteRequest: (Notebook) -> Unit,
    private val notebook: Notebook,
) : () -> Unit {
    override fun invoke() = onDeleteRequest(notebook)
}
