/*
 * Redeems a gift by POSTing the optional recipient fields and turns the reply into a
 * GiftRedeemResult holding the order, point total and check-in state.
 */
package com.vellerio.wordbuddy.data

import org.json.JSONObject

internal fun WordBuddyApi.redeemGift(
    recipientName: String?,
    phone: String?,
    notes: String?,
    giftId: Long,
    token: String
): GiftRedeemResult {
        val body = JSONObject()
        // Null or blank fields are left out of the body; notes are sent under the key "detail".
        if (!recipientName.isNullOrBlank()) body.put("name", recipientName)
        if (!phone.isNullOrBlank()) body.put("phone", phone)
        if (!notes.isNullOrBlank()) body.put("detail", notes)
        val obj = request("POST", "/gifts/$giftId/redeem", token, body)
        return GiftRedeemResult(
            message = obj.optString("message").ifBlank { "兑换成功" },
            order = parseGiftOrder(obj.getJSONObject("order")),
            totalPoints = obj.optInt("totalPoints"),
            checkIn = parseCheckIn(obj.optJSONObject("checkIn"))
        )
}
