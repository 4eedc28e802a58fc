package com.vellerio.wordbuddy.stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The smart lens's translations: each English text word by word from the word data (the app's
 * word books, and the lookup's stubs/server/dictionary.txt where it is present); a text with no
 * known word gets none.
 */
object LensRoutes : StubRoutes {
    /** Lower-cased English word to its first Chinese sense. */
    private val words: Map<String, String> by lazy {
        val books = File("src/main/assets/wordbooks").listFiles().orEmpty().flatMap { it.readLines() }
            .filter { '\t' in it }.map { it.substringBefore('\t') to it.substringAfter('\t') }
        val dictionary = File("stubs/server/dictionary.txt").takeIf { it.isFile }?.readLines().orEmpty()
            .filter { '|' in it && !it.startsWith("#") }.map { it.split('|').let { p -> p[0] to p[3].substringBefore(';') } }
        (books + dictionary).associate { (word, meaning) -> word.lowercase() to meaning.substringAfter(". ").substringBefore('；') }
    }

    override fun install(server: StubServer) {
        server.route("POST", "/lens/translate") { call ->
            val texts = call.body.optJSONArray("texts") ?: JSONArray()
            val out = JSONObject()
            (0 until texts.length()).map { texts.optString(it) }.forEach { text -> translate(text)?.let { out.put(text, it) } }
            JSONObject().put("translations", out)
        }
    }

    fun translate(text: String): String? {
        val parts = Regex("[A-Za-z]+").findAll(text).map { it.value }.toList()
        if (parts.none { it.lowercase() in words }) return null
        return parts.joinToString(" ") { words[it.lowercase()] ?: it }
    }
}
