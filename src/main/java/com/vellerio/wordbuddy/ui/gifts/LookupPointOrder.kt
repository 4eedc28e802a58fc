/*
 * Looks up the order produced by an earlier purchase call, using the order id that result carries.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointOrderLookup
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.getPointOrder

/**
 * The token comes first and the orderId second, the same order continuePaidOrder uses.
 */
private suspend fun lookupPointOrder(api: WordBuddyApi, token: String, created: PointPurchaseResult): PointOrderLookup =
    api.getPointOrder(token, created.orderId)
