/*
 * Requests one page of the user's favorited short clips and parses each object in "items" with
 * parseShortClip. A missing array or non-object elements just yield fewer clips, possibly none.
 */
package com.vellerio.wordbuddy.data

import com.vellerio.wordbuddy.ui.shorts.ShortClip

import org.json.JSONArray

internal fun WordBuddyApi.fetchShortFavorites(
    page: Int,
    pageSize: Int,
    token: String
): List<ShortClip> {
    val arr =
        request("GET", "/me/short-favorites?page=$page&pageSize=$pageSize", token)
            .optJSONArray("items")
            ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { add(parseShortClip(it)) }
        }
    }
}
