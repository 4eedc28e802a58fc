package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Update a word's editable fields.
 *
 * - All list parameters are optional: `null` fields are NOT sent to the server.
 * - Returns the updated [VocabEntry] from the server.
 */
internal suspend fun WordBuddyApi.updateWord(
    definitions: List<Definition>?,
    examples: List<ExampleSentence>?,
    nearWords: List<String>?,
    synonyms: List<String>?,
    antonyms: List<String>?,
    id: Long,
    token: String
): VocabEntry {
    val body = JSONObject()
    // An empty list is still sent as [], unlike null, which leaves the key out entirely.
    definitions?.let { body.put("definitions", JSONArray(encodeDefinitions(it))) }
    examples?.let { list ->
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("english", it.english).put("chinese", it.chinese)) }
        body.put("examples", arr)
    }
    nearWords?.let { body.put("nearWords", JSONArray(it)) }
    synonyms?.let { body.put("synonyms", JSONArray(it)) }
    antonyms?.let { body.put("antonyms", JSONArray(it)) }

    val r = withContext(Dispatchers.IO) { request("PATCH", "/words/$id", token, body) }
    // getJSONObject throws JSONException if the response lacks an item object.
    return parseWord(r.getJSONObject("item"))
}
