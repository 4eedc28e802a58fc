package com.vellerio.wordbuddy.stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Short videos: the feed (a page of clips the app does not have yet, from after a given clip),
 * each user's favourites, and the watch reports kept in each user's records. Every clip plays the
 * same small placeholder video (stubs/server/media/shorts, kept in tools/placeholders.txt).
 */
object ShortsRoutes : StubRoutes {
    private val PHRASES = listOf(
        "Break the ice", "Piece of cake", "Hit the books", "Under the weather", "Call it a day",
        "Once in a blue moon", "Spill the beans", "On cloud nine", "Cost an arm and a leg",
        "The ball is in your court", "Bite the bullet", "Let the cat out of the bag",
    )

    /** The clips in feed order, id to title: each phrase in six lessons. */
    val CLIPS: List<Pair<String, String>> = (0 until 72).map { i -> "c${i + 1}" to "${PHRASES[i % 12]} #${i / 12 + 1}" }

    /** One watch report as the app sent it. */
    data class Watch(val clipId: String, val watchMs: Long, val completed: Boolean)

    /** User id to favourite clip ids, the newest first. */
    val favorites = mutableMapOf<Long, MutableList<String>>()

    /** User id to the user's watch reports, the oldest first. */
    val watches = mutableMapOf<Long, MutableList<Watch>>()

    private val MEDIA = mapOf("clip.mp4" to "video/mp4", "cover.png" to "image/png")

    override fun install(server: StubServer) {
        server.route("GET", "/shorts/feed") { call ->
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
            val exclude = call.query["exclude"].orEmpty().split(',').toSet()
            val start = CLIPS.indexOfFirst { it.first == call.query["after"] } + 1
            val mine = call.token?.let { favorites[call.user.id] }.orEmpty()
            val page = (CLIPS.drop(start) + CLIPS.take(start)).filter { it.first !in exclude }.take(limit)
            JSONArray(page.map { clipJson(call, it, it.first in mine) })
        }
        server.route("GET", "/me/short-favorites") { call ->
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = call.query["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val ids = favorites[call.user.id].orEmpty().drop((page - 1) * size).take(size)
            JSONArray(ids.map { clipJson(call, clip(it), true) })
        }
        server.route("POST", "/shorts/{id}/favorite") { call ->
            val list = favorites.getOrPut(call.user.id) { mutableListOf() }
            val id = clip(call.param("id")).first
            val on = call.body.getBoolean("favorited")
            list.remove(id)
            if (on) list.add(0, id)
            JSONObject().put("favorited", on)
        }
        server.route("POST", "/shorts/{id}/watch") { call ->
            val list = watches.getOrPut(call.user.id) { mutableListOf() }
            list += Watch(clip(call.param("id")).first, call.body.optLong("watchMs").coerceAtLeast(0L), call.body.optBoolean("completed"))
            JSONObject().put("watched", list.size).put("completed", list.count { it.completed })
        }
        server.route("GET", "/media/shorts/{file}") { call ->
            val type = MEDIA[call.param("file")] ?: throw StubError(404, "没有这个文件")
            RawReply(type, File("target/placeholders/stubs/server/media/shorts", call.param("file")).readBytes())
        }
    }

    private fun clip(id: String): Pair<String, String> = CLIPS.firstOrNull { it.first == id } ?: throw StubError(404, "视频不存在")

    private fun clipJson(call: Call, clip: Pair<String, String>, favorite: Boolean): JSONObject {
        val media = "http://${call.headers["host"]}/media/shorts"
        return JSONObject()
            .put("id", clip.first)
            .put("title", clip.second)
            .put("coverUrl", "$media/cover.png")
            .put("videoUrl", "$media/clip.mp4")
            .put("durationMs", 3_000)
            .put("favorite", favorite)
    }
}
