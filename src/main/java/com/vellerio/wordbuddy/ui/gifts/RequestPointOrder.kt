package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointPackage
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi

/**
 * Only the package id is sent; the channel string passes through unchanged.
 */
private suspend fun requestPointOrder(
    api: WordBuddyApi,
    token: String,
    pkg: PointPackage,
    channel: String
): PointPurchaseResult =
    api.createPointOrder(
        token = token,
        packageId = pkg.id,
        paymentChannel = channel
    )
