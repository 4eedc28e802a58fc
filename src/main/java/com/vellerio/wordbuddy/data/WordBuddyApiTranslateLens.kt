package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Chinese for each English text the smart lens read; texts the server can't translate are left out. */
suspend fun WordBuddyApi.translateLens(texts: List<String>): Map<String, String> = withContext(Dispatchers.IO) {
    val out = request("POST", "/lens/translate", null, JSONObject().put("texts", JSONArray(texts)))
        .optJSONObject("translations") ?: JSONObject()
    out.keys().asSequence().associateWith { out.optString(it) }.filterValues { it.isNotBlank() }
}
