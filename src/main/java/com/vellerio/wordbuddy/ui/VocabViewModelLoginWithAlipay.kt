/*
 * Signs in with Alipay: after checking the app is installed, it fetches auth info from the server,
 * has AlipayPayHelper authorize with it, and trades the returned auth code for a session, throwing
 * with a message on every failure.
 */
package com.vellerio.wordbuddy.ui

import android.app.Activity
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.fetchAlipayLoginAuthInfo
import com.vellerio.wordbuddy.data.loginWithAlipay
import com.vellerio.wordbuddy.pay.AlipayPayHelper

suspend fun VocabViewModel.loginWithAlipay(activity: Activity): UserSession {
    if (!AlipayPayHelper.isInstalled(activity)) {
        error("请先安装支付宝 App")
    }
    val authInfo = api.fetchAlipayLoginAuthInfo()
    val result = AlipayPayHelper.auth(activity, authInfo)
    if (result.cancelled) {
        error("已取消支付宝授权")
    }
    val authCode = result.authCode?.takeIf { it.isNotBlank() }
    if (authCode != null) {
        return api.loginWithAlipay(authCode)
    }
    error(result.memo.ifBlank { "支付宝授权失败" })
}
