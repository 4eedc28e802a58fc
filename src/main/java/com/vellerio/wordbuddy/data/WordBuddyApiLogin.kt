package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The signed request string the Alipay app needs to authorise a login for this app. */
internal suspend fun WordBuddyApi.fetchAlipayLoginAuthInfo(): String = withContext(Dispatchers.IO) {
    request("GET", "/auth/alipay/auth-info", null).optString("authInfo").ifBlank { error("支付宝授权信息为空") }
}

/** Signs in with the auth code the Alipay app handed back. */
internal suspend fun WordBuddyApi.loginWithAlipay(authCode: String): UserSession = withContext(Dispatchers.IO) {
    parseLoginSession(request("POST", "/auth/alipay/login", null, JSONObject().put("authCode", authCode)))
}

/** Signs in with the code WeChat handed back to the app's WXEntryActivity. */
internal suspend fun WordBuddyApi.loginWithWechat(code: String): UserSession = withContext(Dispatchers.IO) {
    parseLoginSession(request("POST", "/auth/wechat/login", null, JSONObject().put("code", code)))
}

/**
 * Checks [token] with the server and returns the session with the user's current profile. A
 * session the server no longer accepts (replaced by a login elsewhere, or expired) fails with
 * [WordBuddyApi.ApiException] status 401 and the server's message.
 */
internal suspend fun WordBuddyApi.checkSession(token: String): UserSession = withContext(Dispatchers.IO) {
    val r = request("GET", "/me", token)
    parseUserSession(token, r, r.getJSONObject("user"))
}

/** A login answer: `{token, user}`; without a token there is no session, so that is a failure. */
internal fun parseLoginSession(r: JSONObject): UserSession {
    val token = r.optString("token").ifBlank { error("登录失败：服务器没有返回登录凭证") }
    return parseUserSession(token, r, r.optJSONObject("user") ?: JSONObject())
}
