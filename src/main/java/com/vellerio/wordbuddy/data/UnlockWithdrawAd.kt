package com.vellerio.wordbuddy.data

import org.json.JSONObject

/** Report a watched ad to unlock a withdrawal; [watch] is sent only when present. */
internal suspend fun WordBuddyApi.unlockWithdrawAd(watch: JSONObject?, token: String) {
    val body = JSONObject()
    // Without watch, an empty JSON object is still posted.
    if (watch != null) body.put("watch", watch)
    request("POST", "/me/withdrawals/ad-unlock", token, body)
}
