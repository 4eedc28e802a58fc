/*
 * Maps a list index to its item's key through the supplied key function, and the index must be
 * within the list.
 */
package com.vellerio.wordbuddy.ui.gifts

internal class ItemKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
