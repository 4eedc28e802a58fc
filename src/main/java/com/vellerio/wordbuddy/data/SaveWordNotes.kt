package com.vellerio.wordbuddy.data

import org.json.JSONArray
import org.json.JSONObject

/** Persist user-added definitions (rows with isUserAdded=true) for [word].
 *  Rows with a blank meaning are filtered out, and at most 20 are sent.
 */
internal suspend fun WordBuddyApi.saveWordNotes(definitions: List<Definition>, token: String, word: String) {
    val defs = JSONArray()
    // Filtering runs before take(20), so blank or non-user rows never use up one of the 20 slots.
    definitions.filter { it.isUserAdded && it.meaning.isNotBlank() }.take(20).forEach { d ->
        defs.put(JSONObject().put("pos", d.pos).put("meaning", d.meaning).put("user", true))
    }
    request("PUT", "/word-notes", token, JSONObject().put("word", word).put("definitions", defs))
}
