package com.vellerio.wordbuddy.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.vellerio.wordbuddy.data.PointPurchaseResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands an order to Alipay's SDK, which blocks while the Alipay app is open, and returns its
 * resultStatus ("" when the order carries no Alipay order string). Whether the order was paid is
 * for the server to say: the caller looks the order up afterwards.
 */
suspend fun payPointOrder(activity: Activity, order: PointPurchaseResult): String {
    val info = order.orderInfo ?: return ""
    return withContext(Dispatchers.IO) { PayTask(activity).payV2(info, true)["resultStatus"].orEmpty() }
}
