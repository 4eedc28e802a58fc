/*
 * Looks up the order described by a purchase result, passing only its orderId and the auth token
 * to getPointOrder. The call suspends, so it must run inside a coroutine.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointOrderLookup
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.getPointOrder

internal suspend fun fetchPointOrder(
    api: WordBuddyApi,
    token: String,
    created: PointPurchaseResult
): PointOrderLookup =
    api.getPointOrder(
        token = token,
        orderId = created.orderId
    )
