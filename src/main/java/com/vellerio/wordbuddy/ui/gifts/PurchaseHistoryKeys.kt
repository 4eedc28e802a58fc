/*
 * Turns a per-order key function into an index-based key lookup over one list.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointOrder

internal class PurchaseHistoryKeys(
    private val key: (PointOrder) -> Any,
    private val items: List<PointOrder>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
