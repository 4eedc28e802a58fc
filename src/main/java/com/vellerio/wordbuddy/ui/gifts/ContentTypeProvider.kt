/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list, and an
 * out-of-range index throws from the list access.
 */
package com.vellerio.wordbuddy.ui.gifts

internal class ContentTypeProvider(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
