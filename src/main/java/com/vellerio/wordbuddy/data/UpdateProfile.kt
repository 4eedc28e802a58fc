/*
 * Builds a PATCH body for the user's profile from only the non-null arguments, sends it to /me
 * with the token, and turns the reply into a fresh UserSession through parseUserSession.
 */
package com.vellerio.wordbuddy.data

import org.json.JSONObject

/** Update editable profile fields. Any null argument is omitted from the PATCH so it doesn't clobber. */
internal suspend fun WordBuddyApi.updateProfile(
    nickname: String?, gender: String?, region: String?, signature: String?,
    email: String?,
    alipayAccount: String?, alipayName: String?, wechatAccount: String?,
    shippingName: String?, shippingPhone: String?, shippingDetail: String?,
    token: String
): UserSession {
    val body = JSONObject()
    nickname?.let { body.put("nickname", it) }
    gender?.let { body.put("gender", it) }
    region?.let { body.put("region", it) }
    signature?.let { body.put("signature", it) }
    email?.let { body.put("email", it) }
    alipayAccount?.let { body.put("alipayAccount", it) }
    alipayName?.let { body.put("alipayName", it) }
    wechatAccount?.let { body.put("wechatAccount", it) }
    // Shipping goes as one object: if any of its three parts is given, the missing ones are sent
    // as empty strings, so passing only shippingPhone still sends name and detail as "".
    if (shippingName != null || shippingPhone != null || shippingDetail != null) {
        body.put("shipping", JSONObject()
            .put("name", shippingName ?: "")
            .put("phone", shippingPhone ?: "")
            .put("detail", shippingDetail ?: ""))
    }
    val r = request("PATCH", "/me", token, body)
    // getJSONObject throws when the reply has no user object, so the call fails instead of
    // returning a partial session.
    val profile = r.getJSONObject("user")
    return parseUserSession(token, r, profile)
}
