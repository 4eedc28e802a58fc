package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointOrder
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi

/**
 * Only the order's id is sent to the API; other fields go unused.
 */
private suspend fun continuePaidOrder(api: WordBuddyApi, token: String, order: PointOrder): PointPurchaseResult =
    api.continuePointOrder(token, order.id)
