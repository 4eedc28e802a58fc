package com.vellerio.wordbuddy.data.academy

import com.vellerio.wordbuddy.data.WordBuddyApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Uploads a batch of academy score events; throws when the server does not take them. */
internal suspend fun WordBuddyApi.submitCampusScores(token: String, events: JSONArray) {
    withContext(Dispatchers.IO) { request("POST", "/campus-scores", token, JSONObject().put("events", events)) }
}

/** The campus board: the top players and, for a signed-in [token], the player's own entry. */
internal suspend fun WordBuddyApi.fetchCampusLeaderboard(token: String?): AcademyLeaderboard = withContext(Dispatchers.IO) {
    val json = request("GET", "/campus-scores/leaderboard", token)
    AcademyLeaderboard(
        top = json.optJSONArray("top").objects().map(AcademyLeaderboardEntry::from),
        current = json.optJSONObject("current")?.let(AcademyLeaderboardEntry::from),
    )
}
