package com.vellerio.wordbuddy.data

import org.json.JSONArray
import org.json.JSONObject

/** Adds the user's homophone memory tip [content] to [word]. */
internal fun WordBuddyApi.submitHomophone(token: String, word: String, content: String): WordHomophone =
    parseHomophone(request("POST", "/homophones", token, JSONObject().put("word", word).put("content", content)).getJSONObject("item"))

/** Likes or unlikes the tip [id]; returns it with its new count. */
internal fun WordBuddyApi.likeHomophone(token: String, id: Long, liked: Boolean): WordHomophone =
    parseHomophone(request("POST", "/homophones/$id/like", token, JSONObject().put("liked", liked)).getJSONObject("item"))

/** One page of who liked the tip [id], from [offset]. */
internal fun WordBuddyApi.fetchHomophoneLikers(token: String, id: Long, offset: Int, limit: Int = 20): HomophoneLikersPage {
    val r = request("GET", "/homophones/$id/likers?offset=$offset&limit=$limit", token)
    val items = r.optJSONArray("items") ?: JSONArray()
    return HomophoneLikersPage(
        total = r.optInt("total"),
        items = (0 until items.length()).map { items.getJSONObject(it) }.map {
            WordHomophoneLiker(it.optLong("userId"), it.optString("nickname").ifBlank { "用户" }, it.optString("likedAt").ifBlank { null })
        },
        nextOffset = if (r.has("nextOffset") && !r.isNull("nextOffset")) r.getInt("nextOffset") else null,
    )
}

/** A picture made by the image service for [prompt] (PNG or JPEG bytes). */
internal fun WordBuddyApi.generateImage(prompt: String, provider: ImageGenProvider = ImageGenProvider.Pollinations): ByteArray {
    val con = java.net.URI("${baseUrl.trimEnd('/')}/imagegen/prompt/${enc(prompt).replace("+", "%20")}?provider=${provider.apiValue}")
        .toURL().openConnection() as java.net.HttpURLConnection
    try {
        con.connectTimeout = 15_000
        con.readTimeout = 60_000
        val bytes = (if (con.responseCode in 200..299) con.inputStream else con.errorStream)?.use { it.readBytes() } ?: byteArrayOf()
        if (con.responseCode !in 200..299 || bytes.isEmpty()) throw WordBuddyApi.ApiException(con.responseCode, "配图生成失败")
        return bytes
    } finally {
        con.disconnect()
    }
}
