package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The user's points, streak and checked-in days. */
internal suspend fun WordBuddyApi.fetchCheckIn(token: String): CheckInState = withContext(Dispatchers.IO) {
    parseCheckIn(request("GET", "/me/check-in", token).optJSONObject("checkIn"))
}

/** Checks in for today. */
internal suspend fun WordBuddyApi.checkIn(token: String): CheckInResult = withContext(Dispatchers.IO) {
    parseCheckInResult(request("POST", "/me/check-in", token, JSONObject()))
}

/** Makes up the missed day [date] (yyyy-MM-dd) after a reward video. */
internal suspend fun WordBuddyApi.makeupCheckIn(token: String, date: String): CheckInResult = withContext(Dispatchers.IO) {
    parseCheckInResult(request("POST", "/me/check-in/makeup", token, JSONObject().put("date", date)))
}

/** Today's reward-video offer: points per watch, watches left, cooldown. */
internal suspend fun WordBuddyApi.fetchRewardVideo(token: String): RewardVideoOffer = withContext(Dispatchers.IO) {
    parseRewardVideo(request("GET", "/me/reward-video", token).optJSONObject("rewardVideo"))
}

private fun parseCheckInResult(r: JSONObject): CheckInResult =
    if (r.optString("status") == "already") CheckInResult.AlreadyCheckedIn
    else CheckInResult.Success(
        pointsEarned = r.optInt("pointsEarned"),
        streakDays = r.optInt("streakDays"),
        totalPoints = r.optInt("totalPoints"),
        makeupDate = r.optString("makeupDate").ifBlank { null },
        streakAtDate = r.optInt("streakAtDate"),
    )
