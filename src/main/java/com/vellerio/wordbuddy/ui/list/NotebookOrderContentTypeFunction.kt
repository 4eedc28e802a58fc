package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.Notebook

class NotebookOrderContentTypeFunction(
    private val items: List<Notebook>,
) : (Int) -> Any? {
    // All notebook rows share the default content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index even though its result is not used.
        items[index]
        return null
    }
}
