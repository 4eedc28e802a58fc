package com.vellerio.wordbuddy.stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** A notebook on the stub server; a catalog book ([ownerId] 0) is shared and locked. */
class StubNotebook(val id: Long, val ownerId: Long, var name: String, val slug: String? = null) {
    val createdAt = System.currentTimeMillis()
    val locked: Boolean get() = ownerId == 0L
    /** Its words in their manual order, each in the app's word JSON form. */
    val words = mutableListOf<JSONObject>()
}

/**
 * Every notebook and notebook word of the stub server: the users' own books and the four shared
 * catalog books, read from the app's own word lists (src/main/assets/wordbooks).
 */
class StubNotebooks(private val state: StubState) {
    val books = linkedMapOf<Long, StubNotebook>()
    /** user id → the ids of the notebooks it sees, in its order. */
    private val order = mutableMapOf<Long, MutableList<Long>>()
    private val defaults = mutableMapOf<Long, Long>()
    private val catalog: List<StubNotebook> by lazy {
        CATALOG.map { (slug, name) ->
            val book = StubNotebook(state.newId(), 0L, name, slug)
            File("src/main/assets/wordbooks/$slug.txt").takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }?.forEach { line ->
                val meaning = line.substringAfter('\t')
                book.words += word(book.id, JSONObject().put("text", line.substringBefore('\t')).put("meaning", meaning)
                    .put("definitions", JSONArray().put(JSONObject().put("pos", meaning.substringBefore(' ')).put("meaning", meaning.substringAfter(' ')))))
            }
            books[book.id] = book
            book
        }
    }

    /** The notebooks [user] sees, in its order; a new user starts with one own book and the catalog. */
    fun of(user: StubUser): List<StubNotebook> {
        val ids = order.getOrPut(user.id) {
            val own = StubNotebook(state.newId(), user.id, "我的生词本").also { books[it.id] = it }
            defaults[user.id] = own.id
            (listOf(own.id) + catalog.map { it.id }).toMutableList()
        }
        return ids.mapNotNull { books[it] }
    }

    /** A catalog book, which anyone may read. */
    fun catalogBook(id: Long): StubNotebook? = catalog.firstOrNull { it.id == id }

    fun defaultOf(user: StubUser): Long = of(user).let { defaults[user.id] ?: it.first().id }

    /** A notebook [user] may read, or 404. */
    fun book(user: StubUser, id: Long): StubNotebook = of(user).firstOrNull { it.id == id } ?: throw StubError(404, "生词本不存在")

    /** A notebook [user] may change, or 403 for a catalog book. */
    fun ownBook(user: StubUser, id: Long): StubNotebook = book(user, id).also { if (it.locked) throw StubError(403, "该生词本不可编辑") }

    /** The word [id] in one of [user]'s own notebooks, with its notebook. */
    fun findWord(user: StubUser, id: Long): Pair<StubNotebook, JSONObject> =
        of(user).filter { !it.locked }.firstNotNullOfOrNull { b -> b.words.firstOrNull { it.getLong("id") == id }?.let { b to it } }
            ?: throw StubError(404, "单词不存在")

    /** Adds [fields] as a new word at the top of [book]; a word already there is returned as it is. */
    fun addWord(book: StubNotebook, fields: JSONObject): JSONObject {
        val text = fields.optString("text").trim().ifBlank { throw StubError(400, "单词不能为空") }
        book.words.firstOrNull { it.getString("text").equals(text, ignoreCase = true) }?.let { return it }
        return word(book.id, JSONObject(fields.toString()).put("text", text)).also { book.words.add(0, it) }
    }

    fun create(user: StubUser, name: String): StubNotebook {
        val n = name.trim().ifBlank { throw StubError(400, "请输入生词本名称") }
        if (of(user).any { it.name == n }) throw StubError(400, "已有同名生词本")
        return StubNotebook(state.newId(), user.id, n).also { books[it.id] = it; order.getValue(user.id).add(0, it.id) }
    }

    fun delete(user: StubUser, id: Long) {
        val book = book(user, id)
        if (book.locked) throw StubError(403, "该生词本不可删除")
        order.getValue(user.id).remove(id)
        books.remove(id)
        if (defaults[user.id] == id) defaults[user.id] = of(user).firstOrNull { !it.locked }?.id ?: 0L
    }

    fun reorder(user: StubUser, ids: List<Long>) {
        of(user)
        val current = order.getValue(user.id)
        val listed = ids.filter { it in current }
        val rest = current.filter { it !in listed }
        current.clear(); current += listed + rest
    }

    fun setDefault(user: StubUser, id: Long) { defaults[user.id] = ownBook(user, id).id }

    private fun word(notebookId: Long, fields: JSONObject): JSONObject =
        fields.put("id", state.newId()).put("notebookId", notebookId).put("addedAtMillis", System.currentTimeMillis() + state.newId())

    companion object {
        val CATALOG = listOf("zhongkao" to "中考词汇", "gaokao" to "高考词汇", "cet4" to "四级词汇", "cet6" to "六级词汇")
    }
}

/** Notebooks and their words: pages both ways, heads, copy, bulk delete, order, moves. */
object ListRoutes : StubRoutes {
    override fun install(server: StubServer) {
        server.route("GET", "/notebooks") { call ->
            val user = call.user
            val default = call.state.notebooks.defaultOf(user)
            JSONObject().put("items", JSONArray(call.state.notebooks.of(user).map { json(it, default) }))
        }
        server.route("POST", "/notebooks") { call ->
            val user = call.user
            JSONObject().put("item", json(call.state.notebooks.create(user, call.body.optString("name")), call.state.notebooks.defaultOf(user)))
        }
        server.route("DELETE", "/notebooks/{id}") { call -> call.state.notebooks.delete(call.user, call.param("id").toLong()); JSONObject() }
        server.route("PUT", "/notebooks/order") { call ->
            val ids = call.body.optJSONArray("ids") ?: JSONArray()
            call.state.notebooks.reorder(call.user, (0 until ids.length()).map { ids.getLong(it) }); JSONObject()
        }
        server.route("PUT", "/notebooks/{id}/default") { call -> call.state.notebooks.setDefault(call.user, call.param("id").toLong()); JSONObject() }
        server.route("GET", "/notebooks/{id}/heads") { call ->
            // A catalog book's heads are open to anyone, so a signed-out copy can still load them.
            val id = call.param("id").toLong()
            val book = call.state.notebooks.catalogBook(id)?.takeIf { call.token == null }
                ?: call.state.notebooks.book(call.user, id)
            JSONObject().put("items", JSONArray(book.words.mapIndexed { i, w ->
                JSONObject().put("id", w.getLong("id")).put("text", w.getString("text")).put("isPhrase", w.optBoolean("isPhrase"))
                    .put("ipaUk", w.opt("ipaUk")).put("ipaUs", w.opt("ipaUs")).put("sortOrder", i)
            }))
        }
        server.route("GET", "/notebooks/{id}/words") { call -> page(call) }
        server.route("POST", "/notebooks/{id}/words") { call ->
            val book = call.state.notebooks.ownBook(call.user, call.param("id").toLong())
            JSONObject().put("item", call.state.notebooks.addWord(book, call.body))
        }
        server.route("POST", "/notebooks/{id}/copy-from") { call ->
            val nb = call.state.notebooks
            val user = call.user
            val target = nb.ownBook(user, call.param("id").toLong())
            val source = nb.book(user, call.body.getLong("sourceNotebookId"))
            val excluded = ids(call.body.optJSONArray("excludeWordIds"))
            val have = target.words.map { it.getString("text").lowercase() }.toSet()
            val todo = source.words.filter { it.getLong("id") !in excluded && it.getString("text").lowercase() !in have }
            val limit = call.body.optInt("limit", 0).takeIf { it > 0 } ?: todo.size
            todo.take(limit).reversed().forEach { nb.addWord(target, copyFields(it)) }
            JSONObject().put("added", minOf(limit, todo.size)).put("remaining", (todo.size - limit).coerceAtLeast(0))
        }
        server.route("POST", "/notebooks/{id}/words/bulk-delete") { call ->
            val book = call.state.notebooks.ownBook(call.user, call.param("id").toLong())
            val keep = ids(call.body.optJSONArray("excludeWordIds"))
            val before = book.words.size
            book.words.removeAll { it.getLong("id") !in keep }
            JSONObject().put("deleted", before - book.words.size)
        }
        server.route("POST", "/notebooks/{id}/words/move") { call ->
            val book = call.state.notebooks.ownBook(call.user, call.param("id").toLong())
            val word = book.words.firstOrNull { it.getLong("id") == call.body.getLong("wordId") } ?: throw StubError(404, "单词不存在")
            book.words.remove(word)
            book.words.add(call.body.getInt("toIndex").coerceIn(0, book.words.size), word)
            JSONObject()
        }
        server.route("POST", "/words/move") { call ->
            val nb = call.state.notebooks
            val user = call.user
            val target = nb.ownBook(user, call.body.getLong("notebookId"))
            val moved = ids(call.body.optJSONArray("ids")).map { id ->
                val (from, word) = nb.findWord(user, id)
                from.words.remove(word)
                nb.addWord(target, copyFields(word))
            }
            JSONObject().put("items", JSONArray(moved))
        }
        server.route("DELETE", "/words/{id}") { call ->
            val (book, word) = call.state.notebooks.findWord(call.user, call.param("id").toLong())
            book.words.remove(word); JSONObject()
        }
    }

    /**
     * One page of a notebook's words in the asked order and filter. With `letter` the page starts
     * at the first word from that letter on (the last page when none is), and says where.
     */
    private fun page(call: Call): JSONObject {
        val book = call.state.notebooks.book(call.user, call.param("id").toLong())
        val q = call.query["q"].orEmpty().trim().lowercase()
        var words = book.words.filter { w ->
            val phrase = w.optBoolean("isPhrase") || ' ' in w.getString("text").trim()
            when (call.query["filter"]) { "words" -> !phrase; "phrases" -> phrase; else -> true } &&
                (q.isEmpty() || w.getString("text").lowercase().contains(q))
        }
        words = when (call.query["sort"]) {
            "time_desc" -> words.sortedByDescending { it.getLong("addedAtMillis") }
            "time_asc" -> words.sortedBy { it.getLong("addedAtMillis") }
            "alpha" -> words.sortedBy { it.getString("text").lowercase() }
            else -> words
        }
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 30
        val letter = call.query["letter"]?.lowercase()?.firstOrNull()
        val offset = if (letter != null) {
            words.indexOfFirst { (it.getString("text").lowercase().firstOrNull() ?: ' ') >= letter }
                .let { if (it < 0) (words.size - limit).coerceAtLeast(0) else it }
        } else call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val items = words.drop(offset).take(limit)
        return JSONObject().put("items", JSONArray(items.mapIndexed { i, w -> JSONObject(w.toString()).put("sortOrder", offset + i) }))
            .put("offset", offset).put("total", words.size).put("hasMore", offset + items.size < words.size)
    }

    private fun json(b: StubNotebook, defaultId: Long) = JSONObject().put("id", b.id).put("name", b.name).put("slug", b.slug)
        .put("isSystem", b.locked).put("isLocked", b.locked).put("isDefault", b.id == defaultId)
        .put("wordCount", b.words.size).put("createdAt", b.createdAt)

    private fun copyFields(w: JSONObject) = JSONObject(w.toString()).apply { remove("id"); remove("notebookId"); remove("addedAtMillis") }

    private fun ids(a: JSONArray?): Set<Long> = if (a == null) emptySet() else (0 until a.length()).map { a.getLong(it) }.toSet()
}
