/*
 * Turns a per-clip key function into an index lookup over items.
 */
package com.vellerio.wordbuddy.ui.shorts

internal class ItemKeyAt(private val key: (ShortClip) -> Any, private val items: List<ShortClip>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
