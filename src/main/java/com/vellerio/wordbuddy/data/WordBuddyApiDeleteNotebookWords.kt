/*
 * Bulk-deletes a notebook's words on the IO dispatcher and returns the server's deleted count, or
 * 0 when that field is absent.
 */
package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun WordBuddyApi.deleteNotebookWords(
  notebookId: Long,
  excludeWordIds: List<Long>,
  token: String
): Int =
  withContext(Dispatchers.IO) {
    val body = JSONObject()
    // With no exclusions the body is an empty object, not an empty array.
    if (excludeWordIds.isNotEmpty()) {
      body.put("excludeWordIds", JSONArray(excludeWordIds))
    }
    val json =
      request(
        method = "POST",
        path = "/notebooks/$notebookId/words/bulk-delete",
        token = token,
        body = body,
        timeoutMs = 60_000
      )
    json.optInt("deleted")
  }
