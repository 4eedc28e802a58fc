/*
 * Looks up notes for the trimmed word with a GET and passes the "definitions" array, which is null
 * when absent, to decodeNoteDefinitions.
 */
package com.vellerio.wordbuddy.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun WordBuddyApi.fetchWordNotes(
    word: String,
    token: String
): List<Definition> {
        val q = URLEncoder.encode(word.trim(), StandardCharsets.UTF_8.name())
        val obj = request("GET", "/word-notes?word=$q", token)
        return decodeNoteDefinitions(obj.optJSONArray("definitions"))
}
