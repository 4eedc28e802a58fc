package com.vellerio.wordbuddy.data

import org.json.JSONObject

/** The account page's fields beyond the session: profile texts, bindings, shipping address. */
data class AccountProfile(
    val gender: String = "",
    val region: String = "",
    val signature: String = "",
    val email: String = "",
    val alipayAccount: String = "",
    val wechatAccount: String = "",
    val shippingName: String = "",
    val shippingPhone: String = "",
    val shippingDetail: String = "",
    val networkRegion: String = "",
    val hasPassword: Boolean = false,
)

internal fun parseAccountProfile(user: JSONObject): AccountProfile {
    val shipping = user.optJSONObject("shipping") ?: JSONObject()
    return AccountProfile(
        gender = user.optString("gender"),
        region = user.optString("region"),
        signature = user.optString("signature"),
        email = user.optString("email"),
        alipayAccount = user.optString("alipayAccount"),
        wechatAccount = user.optString("wechatAccount"),
        shippingName = shipping.optString("name"),
        shippingPhone = shipping.optString("phone"),
        shippingDetail = shipping.optString("detail"),
        networkRegion = user.optString("networkRegion"),
        hasPassword = user.optBoolean("hasPassword"),
    )
}
