/*
 * Copies words from a source notebook into a target notebook with one POST on the IO dispatcher,
 * and reports how many were added and how many remain.
 */
package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun WordBuddyApi.copyNotebookWords(
  targetId: Long,
  sourceId: Long,
  excludeWordIds: List<Long>,
  limit: Int?,
  token: String
): NotebookCopyPage =
  withContext(Dispatchers.IO) {
    val body = JSONObject().put("sourceNotebookId", sourceId)
    if (excludeWordIds.isNotEmpty()) {
      body.put("excludeWordIds", JSONArray(excludeWordIds))
    }
    // A null, zero or negative limit leaves the field out of the body entirely.
    if (limit != null && limit > 0) {
      body.put("limit", limit)
    }
    val json =
      request(
        method = "POST",
        path = "/notebooks/$targetId/copy-from",
        token = token,
        body = body,
        timeoutMs = 60_000
      )
    NotebookCopyPage(
      added = json.optInt("added"),
      remaining = json.optInt("remaining")
    )
  }
