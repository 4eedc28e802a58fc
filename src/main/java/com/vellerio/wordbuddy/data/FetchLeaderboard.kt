/*
 * Fetches one leaderboard page for the signed-in user. It builds a query from board, period and
 * limit, sends a GET through request, and turns each object in the response's "items" array into a
 * LeaderboardEntry, with fallback text for blank name and phone fields. When the response leaves
 * board or period blank, the caller's own values are echoed back.
 */
package com.vellerio.wordbuddy.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONArray

internal fun WordBuddyApi.fetchLeaderboard(
    board: String,
    period: String,
    limit: Int,
    token: String
): LeaderboardPage {
    val path =
        "/me/leaderboards?board=" +
            URLEncoder.encode(board, StandardCharsets.UTF_8.name()) +
            "&period=" +
            URLEncoder.encode(period, StandardCharsets.UTF_8.name()) +
            "&limit=$limit"
    val obj = request("GET", path, token)
    // A missing "items" array gives an empty page rather than an error.
    val items = obj.optJSONArray("items") ?: JSONArray()
    val entries =
        buildList {
            for (i in 0 until items.length()) {
                // Non-object elements are skipped, so ranks that fall back to i + 1 can leave
                // gaps: with a bad element at index 1, the next entry gets rank 3.
                val item = items.optJSONObject(i) ?: continue
                // points is null when "points" is absent or JSON null, because optInt alone would
                // turn that into 0.
                add(
                    LeaderboardEntry(
                        rank = item.optInt("rank", i + 1),
                        userId = item.optLong("userId"),
                        nickname = item.optString("nickname").ifBlank { "用户" },
                        phoneMasked = item.optString("phoneMasked").ifBlank { "—" },
                        platform = item.optString("platform").takeIf { it.isNotBlank() },
                        points =
                            if (item.has("points") && !item.isNull("points")) {
                                item.optInt("points")
                            } else {
                                null
                            },
                        successYuan = item.optString("successYuan").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    return LeaderboardPage(
        board = obj.optString("board").ifBlank { board },
        period = obj.optString("period").ifBlank { period },
        start = obj.optString("start"),
        end = obj.optString("end"),
        items = entries
    )
}
