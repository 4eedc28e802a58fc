/*
 * Turns a per-order content-type function into an index-based lookup over one order list.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointOrder

internal class PurchaseHistoryContentTypes(
    private val contentType: (PointOrder) -> Any?,
    private val items: List<PointOrder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
