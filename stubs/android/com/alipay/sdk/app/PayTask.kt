/*
 * Stand-in for the Alipay SDK's PayTask and the Alipay app behind it, which this machine lacks.
 * Billing is not rebuilt: every payment comes back unpaid (resultStatus 6001, as when the user
 * leaves the Alipay app without paying), so the app's order stays unpaid on the server.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("unused") private val activity: Activity) {
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "支付未完成")
}
