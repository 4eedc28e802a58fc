package com.vellerio.wordbuddy.data

import org.json.JSONArray
import org.json.JSONObject

/** Persist the user's custom notebook ordering. [ids] are notebook ids in
 *  the desired new order; non-positive ids are skipped. */
internal suspend fun WordBuddyApi.saveNotebookOrder(ids: List<Long>, token: String) =
    request("PUT", "/notebooks/order", token, JSONObject().put("ids", JSONArray().also { arr -> ids.filter { it > 0 }.forEach { arr.put(it) } }))
