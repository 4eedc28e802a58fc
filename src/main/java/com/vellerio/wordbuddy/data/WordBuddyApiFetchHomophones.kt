/*
 * Looks up homophones for a trimmed, URL-encoded word with a result limit, and parses each object
 * in the reply's items array.
 */
package com.vellerio.wordbuddy.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WordBuddyApi.fetchHomophones(word: String, limit: Int, token: String): List<WordHomophone> =
  withContext(Dispatchers.IO) {
    val encoded = URLEncoder.encode(word.trim(), StandardCharsets.UTF_8.name())
    val json = request(
      method = "GET",
      path = "/homophones?word=$encoded&limit=$limit",
      token = token
    )
    // A missing items array yields an empty list; entries that are not objects are skipped.
    val arr = json.optJSONArray("items") ?: return@withContext emptyList()
    buildList {
      for (index in 0 until arr.length()) {
        arr.optJSONObject(index)?.also { add(parseHomophone(it)) }
      }
    }
  }
