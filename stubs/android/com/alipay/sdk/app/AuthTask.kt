/*
 * Stand-in for the Alipay SDK's AuthTask and the Alipay app behind it, which this machine lacks.
 * It answers an authorisation as the Alipay app does once the user agrees: resultStatus 9000 and
 * an auth code for the Alipay account signed in on this device, or 6001 when the user backs out.
 * The stub server, which also plays Alipay's own server, turns the code into that account's user.
 */
package com.alipay.sdk.app

import android.app.Activity

class AuthTask(@Suppress("unused") private val activity: Activity) {
    fun authV2(authInfo: String, isShowLoading: Boolean): Map<String, String> {
        if (cancelNext) {
            cancelNext = false
            return mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
        }
        val target = authInfo.split('&').firstOrNull { it.startsWith("target_id=") }?.substringAfter('=').orEmpty()
        val result = "success=true&result_code=200&auth_code=$userId.$target&user_id=$userId"
        return mapOf("resultStatus" to "9000", "result" to result, "memo" to "")
    }

    companion object {
        /** The Alipay account signed in on this device's Alipay app. */
        @JvmStatic var userId = "2088000000000001"

        /** The user backs out of the next authorisation. */
        @JvmStatic var cancelNext = false
    }
}
