/*
 * Builds the shorts feed query from a limit plus an optional exclude list and after cursor,
 * fetches it with request, and parses each "items" object into a ShortClip, skipping non-objects.
 */
package com.vellerio.wordbuddy.data

import com.vellerio.wordbuddy.ui.shorts.ShortClip

import org.json.JSONArray

internal fun WordBuddyApi.fetchShortsFeed(
    excludeIds: List<String>,
    token: String,
    limit: Int,
    afterId: String?
): List<ShortClip> {
    val exclude = excludeIds.joinToString(",")
    val qs =
        buildString {
            append("/shorts/feed?limit=$limit")
            // An empty excludeIds list joins to "", so no exclude parameter is sent.
            if (exclude.isNotBlank()) append("&exclude=${enc(exclude)}")
            val after = afterId?.trim().orEmpty()
            if (after.isNotEmpty()) append("&after=${enc(after)}")
        }
    val arr = request("GET", qs, token).optJSONArray("items") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { add(parseShortClip(it)) }
        }
    }
}
