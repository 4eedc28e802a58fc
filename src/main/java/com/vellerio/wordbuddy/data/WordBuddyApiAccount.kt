package com.vellerio.wordbuddy.data

import org.json.JSONObject

// The account page's calls. They block: the view model runs them off the main thread.

/** The signed-in user's account fields (GET /me/profile). */
internal fun WordBuddyApi.fetchAccountProfile(token: String): AccountProfile =
    parseAccountProfile(request("GET", "/me/profile", token).getJSONObject("user"))

/** Sets a new login password; a user without one yet leaves [current] blank. */
internal fun WordBuddyApi.changePassword(token: String, current: String, new: String) {
    request("POST", "/me/password", token, JSONObject().put("currentPassword", current).put("newPassword", new))
}

internal fun WordBuddyApi.verifyLoginPassword(token: String, password: String) {
    request("POST", "/me/password/verify", token, JSONObject().put("password", password))
}

/** Sends a code to [phone] by SMS; returns the server's message. */
internal fun WordBuddyApi.sendChangePhoneCode(token: String, phone: String): String =
    request("POST", "/me/phone/code", token, JSONObject().put("phone", phone)).optString("message", "验证码已发送")

internal fun WordBuddyApi.changePhone(token: String, phone: String, code: String, logoutDevices: String) {
    request("POST", "/me/phone", token, JSONObject().put("phone", phone).put("code", code).put("logoutDevices", logoutDevices))
}

internal fun WordBuddyApi.bindInviteCode(token: String, code: String): WordBuddyApi.BindInviteResult {
    val r = request("POST", "/me/invite/bind", token, JSONObject().put("code", code))
    return WordBuddyApi.BindInviteResult(r.optString("message", "绑定成功"), r.optString("inviterName").ifBlank { null }, r.optInt("totalPoints"))
}

internal fun WordBuddyApi.fetchInviteInfo(token: String): WordBuddyApi.InviteInfo {
    val r = request("GET", "/me/invite", token)
    return WordBuddyApi.InviteInfo(r.optString("inviteCode"), r.optInt("invitedCount"), r.optString("boundInviterName").ifBlank { null })
}

/** Where the server sees this device's network, e.g. for the profile's region line. */
internal fun WordBuddyApi.fetchNetworkRegion(token: String): String =
    request("GET", "/me/network-region", token).optString("region")

/** Binds the Alipay account that authorised [authCode] to the signed-in user. */
internal fun WordBuddyApi.bindAlipay(token: String, authCode: String) {
    request("POST", "/me/alipay/bind", token, JSONObject().put("authCode", authCode))
}

/** Binds the WeChat account that handed the app [code] to the signed-in user. */
internal fun WordBuddyApi.bindWechat(token: String, code: String) {
    request("POST", "/me/wechat/bind", token, JSONObject().put("code", code))
}
