/*
 * Renders one purchase-history card for the order at the given index and passes it the resume
 * state and continue callback.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.vellerio.wordbuddy.data.PointOrder

@Composable
internal fun LazyItemScope.PurchaseHistoryItem(
    items: List<PointOrder>,
    index: Int,
    nowMillis: Long,
    resumingId: Long?,
    onContinue: (PointOrder) -> Unit,
) {
    val order = items[index]
    // continuing is true only when the order id equals resumingId. If resumingId is 7, only order
    // 7 is marked, and a null resumingId marks none. The lambda captures this order, so the card's
    // callback needs no argument.
    PurchaseHistoryCard(
        order = order,
        nowMillis = nowMillis,
        continuing = resumingId == order.id,
        onContinue = { onContinue(order) },
    )
}
