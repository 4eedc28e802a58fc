/*
 * Reports how long a short was watched and whether it finished, clamping a negative duration to 0
 * before the POST; the response is not used.
 */
package com.vellerio.wordbuddy.data

import org.json.JSONObject

internal fun WordBuddyApi.reportShortWatch(
    videoId: String,
    watchedMs: Long,
    completed: Boolean,
    token: String
) {
    val body =
        JSONObject()
            .put("watchMs", watchedMs.coerceAtLeast(0L))
            .put("completed", completed)
    request("POST", "/shorts/${enc(videoId)}/watch", token, body)
}
