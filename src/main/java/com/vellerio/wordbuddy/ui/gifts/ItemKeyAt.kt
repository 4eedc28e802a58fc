package com.vellerio.wordbuddy.ui.gifts

/**
 * Turns a per-item key function into an index lookup. An out-of-range index throws.
 */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
