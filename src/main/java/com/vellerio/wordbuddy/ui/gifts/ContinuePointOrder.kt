/*
 * Resumes an existing point order by sending the caller's token and that order's id to the API,
 * then returns the purchase result as received.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointOrder
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.continuePointOrder

internal suspend fun continuePaidOrder(api: WordBuddyApi, token: String, order: PointOrder): PointPurchaseResult =
    api.continuePointOrder(token, order.id)
