/*
 * Wraps a notebook and a selection callback as an action that passes the notebook's id.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.Notebook

private class SelectNotebookAction(
    private val onSelect: (Long) -> Unit,
    private val notebook: Notebook,
) : () -> Unit {
    override fun invoke() = onSelect(notebook.id)
}
