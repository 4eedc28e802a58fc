/*
 * Holds one leaderboard row read from a JSON object, where absent or non-string optional text
 * fields become null.
 */
package com.vellerio.wordbuddy.data.academy

import org.json.JSONObject

data class AcademyLeaderboardEntry(
    val rank: Int,
    val avatar: Int,
    val nickname: String,
    val points: String,
    val region: String?,
    val isCurrent: Boolean,
    val avatarUrl: String? = null,
    val achievedAt: String? = null,
    val graduation: String? = null
) {
    companion object {
        /**
         * Throws JSONException when rank, avatar, nickname, points or isCurrent is missing or
         * cannot be converted; nothing is caught here.
         */
        fun from(row: JSONObject): AcademyLeaderboardEntry =
            AcademyLeaderboardEntry(
                rank = row.getInt("rank"),
                avatar = row.getInt("avatar"),
                nickname = row.getString("nickname"),
                points = row.getString("points"),
                region = row.stringOrNull("region"),
                isCurrent = row.getBoolean("isCurrent"),
                avatarUrl = row.stringOrNull("avatarUrl"),
                achievedAt = row.stringOrNull("achievedAt"),
                graduation = row.stringOrNull("graduation")
            )
    }
}
