/*
 * Lists one page of gifts in a category with the page size fixed at 40, parsing each object in
 * "items" with parseGift; a missing array gives an empty list.
 */
package com.vellerio.wordbuddy.data

import org.json.JSONArray

internal fun WordBuddyApi.listGifts(
    page: Int,
    category: String,
    token: String
): List<GiftItem> {
        val obj =
            request(
                "GET",
                "/gifts?page=$page&pageSize=40&category=${enc(category)}",
                token
            )
        val arr = obj.optJSONArray("items") ?: JSONArray()
        val list = mutableListOf<GiftItem>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { list.add(parseGift(it)) }
        }
        return list
}
