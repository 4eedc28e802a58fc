/*
 * Turns a per-clip content-type function into an index lookup over items.
 */
package com.vellerio.wordbuddy.ui.shorts

internal class ItemContentTypeAt(
    private val contentType: (ShortClip) -> Any?,
    private val items: List<ShortClip>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
