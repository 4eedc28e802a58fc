package com.vellerio.wordbuddy.data

import org.json.JSONObject

/** Set the user's favourite flag for one short. Returns the server's echo of
 *  the current state, falling back to [favorited] when it is missing. */
internal suspend fun WordBuddyApi.setShortFavorite(favorited: Boolean, videoId: String, token: String): Boolean {
    val body = JSONObject().put("favorited", favorited)
    val r = request("POST", "/shorts/${enc(videoId)}/favorite", token, body)
    // A missing field falls back to the requested value, not to false.
    return r.optBoolean("favorited", favorited)
}
