package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Reports [elapsedMs] more milliseconds in the app; returns the level the server now gives the user. */
internal suspend fun WordBuddyApi.reportActivity(token: String, elapsedMs: Int): Int = withContext(Dispatchers.IO) {
    request("POST", "/me/activity", token, JSONObject().put("elapsedMs", elapsedMs)).optInt("level")
}
