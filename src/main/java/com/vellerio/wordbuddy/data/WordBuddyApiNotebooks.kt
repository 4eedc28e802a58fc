package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The user's notebooks, in the user's order (catalog books included). */
internal suspend fun WordBuddyApi.listNotebooks(token: String): List<Notebook> = withContext(Dispatchers.IO) {
    val items = request("GET", "/notebooks", token).optJSONArray("items") ?: JSONArray()
    (0 until items.length()).map { parseNotebook(items.getJSONObject(it)) }
}

internal suspend fun WordBuddyApi.createNotebook(token: String, name: String): Notebook = withContext(Dispatchers.IO) {
    parseNotebook(request("POST", "/notebooks", token, JSONObject().put("name", name)).getJSONObject("item"))
}

internal suspend fun WordBuddyApi.deleteNotebook(token: String, id: Long) {
    withContext(Dispatchers.IO) { request("DELETE", "/notebooks/$id", token) }
}

internal suspend fun WordBuddyApi.setDefaultNotebook(token: String, id: Long) {
    withContext(Dispatchers.IO) { request("PUT", "/notebooks/$id/default", token) }
}

/**
 * One page of a notebook's words from [offset], in [sort] order ("manual", "time_desc",
 * "time_asc", "alpha") and [filter] ("all", "words", "phrases"). With [letter] the server picks the
 * offset: the first word from that letter on. Returns the page and the offset it starts at.
 */
internal suspend fun WordBuddyApi.fetchNotebookWords(
    token: String,
    notebookId: Long,
    offset: Int,
    limit: Int,
    sort: String,
    filter: String,
    query: String,
    letter: Char? = null,
): Pair<WordPage, Int> = withContext(Dispatchers.IO) {
    val seek = if (letter != null) "&letter=${enc(letter.toString())}" else "&offset=$offset"
    val r = request("GET", "/notebooks/$notebookId/words?limit=$limit&sort=$sort&filter=$filter&q=${enc(query)}$seek", token)
    val items = r.optJSONArray("items") ?: JSONArray()
    WordPage((0 until items.length()).map { parseWord(items.getJSONObject(it)) }, r.optBoolean("hasMore")) to r.optInt("offset", offset)
}

/** Every head of a notebook; a catalog book's heads need no [token]. */
internal suspend fun WordBuddyApi.listHeads(token: String?, notebookId: Long): WordHeads = withContext(Dispatchers.IO) {
    val items = request("GET", "/notebooks/$notebookId/heads", token).optJSONArray("items") ?: JSONArray()
    WordHeads((0 until items.length()).map { i ->
        val o = items.getJSONObject(i)
        WordHead(o.optLong("id"), o.optString("text"), o.optBoolean("isPhrase"), o.optString("ipaUk").ifBlank { null },
            o.optString("ipaUs").ifBlank { null }, o.optInt("sortOrder", i))
    })
}

/** Saves [entry] at the top of notebook [notebookId]; a word already there comes back as it is. */
internal suspend fun WordBuddyApi.addNotebookWord(token: String, notebookId: Long, entry: VocabEntry): VocabEntry = withContext(Dispatchers.IO) {
    val body = JSONObject().put("text", entry.text).put("isPhrase", entry.isPhrase).put("ipaUk", entry.ipaUk).put("ipaUs", entry.ipaUs)
        .put("meaning", entry.meaning).put("definitions", JSONArray(encodeDefinitions(entry.definitions)))
        .put("examples", JSONArray(entry.examples.map { JSONObject().put("english", it.english).put("chinese", it.chinese) }))
        .put("nearWords", JSONArray(entry.nearWords)).put("synonyms", JSONArray(entry.synonyms)).put("antonyms", JSONArray(entry.antonyms))
    parseWord(request("POST", "/notebooks/$notebookId/words", token, body).getJSONObject("item"))
}

internal suspend fun WordBuddyApi.deleteWord(token: String, id: Long) {
    withContext(Dispatchers.IO) { request("DELETE", "/words/$id", token) }
}

/** Moves words to notebook [targetId]; returns them as they now are there. */
internal suspend fun WordBuddyApi.moveWords(token: String, ids: List<Long>, targetId: Long): List<VocabEntry> = withContext(Dispatchers.IO) {
    val items = request("POST", "/words/move", token, JSONObject().put("ids", JSONArray(ids)).put("notebookId", targetId))
        .optJSONArray("items") ?: JSONArray()
    (0 until items.length()).map { parseWord(items.getJSONObject(it)) }
}

/** Puts word [wordId] at position [toIndex] of its notebook's own order. */
internal suspend fun WordBuddyApi.moveWordInNotebook(token: String, notebookId: Long, wordId: Long, toIndex: Int) {
    withContext(Dispatchers.IO) {
        request("POST", "/notebooks/$notebookId/words/move", token, JSONObject().put("wordId", wordId).put("toIndex", toIndex))
    }
}

private fun parseNotebook(o: JSONObject) = Notebook(
    id = o.optLong("id"),
    name = o.optString("name"),
    slug = o.optString("slug").ifBlank { null },
    isSystem = o.optBoolean("isSystem"),
    isLocked = o.optBoolean("isLocked"),
    isDefault = o.optBoolean("isDefault"),
    wordCount = o.optInt("wordCount"),
    createdAtMillis = o.optLong("createdAt"),
)
