/*
 * Creates a point order for one package on the chosen payment channel, sending only the package id
 * along with the token. The returned result carries the orderId that fetchPointOrder takes from
 * it.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointPackage
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.createPointOrder

internal suspend fun requestPointOrder(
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
