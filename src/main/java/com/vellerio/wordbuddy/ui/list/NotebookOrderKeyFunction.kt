/*
 * Turns an index into a key by passing it and its notebook to key.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.Notebook

class NotebookOrderKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Notebook>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
