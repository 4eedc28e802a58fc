/*
 * Maps a list index to its item's key through the wrapped function.
 */
package com.vellerio.wordbuddy.ui.gifts

internal class WithdrawHistoryKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
