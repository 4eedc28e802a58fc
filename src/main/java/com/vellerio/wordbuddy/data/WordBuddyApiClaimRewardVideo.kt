/*
 * Posts a reward-video claim on the IO dispatcher and turns the reply into the points earned plus
 * the next offer.
 */
package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WordBuddyApi.claimRewardVideo(
  token: String,
  watch: JSONObject?
): RewardVideoClaim =
  withContext(Dispatchers.IO) {
    val body = JSONObject()
    // A null watch still sends an empty JSON object as the body.
    if (watch != null) {
      body.put("watch", watch)
    }
    val json =
      request(
        method = "POST",
        path = "/me/reward-video/claim",
        token = token,
        body = body
      )
    RewardVideoClaim(
      pointsEarned = json.optInt("pointsEarned", 0),
      offer = parseRewardVideo(json.optJSONObject("rewardVideo"))
    )
  }
