/*
 * Maps a list index to its item's content type for lazy lists.
 */
package com.vellerio.wordbuddy.ui.gifts

internal class WithdrawHistoryContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
