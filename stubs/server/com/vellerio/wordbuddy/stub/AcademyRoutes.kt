package com.vellerio.wordbuddy.stub

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The academy service AcademyClient talks to (under /academy/v1), the app server's campus scores
 * and time-in-app reports, and the web speech service the quiz streams its voice from.
 */
object AcademyRoutes : StubRoutes {
    private const val A = "/academy/v1"

    /** An academy session: a guest, or an account signed in with a phone. */
    private class Learner(val phone: String?) {
        var points = 0
    }

    private class Attempt(val learner: Learner, val body: JSONObject) {
        var finished = false
    }

    private val learners = mutableMapOf<String, Learner>()
    private val passwords = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<String, Learner>()
    private val attempts = mutableMapOf<String, Attempt>()
    private val events = mutableMapOf<String, JSONObject>()
    /** The app server's side: each user's campus score events by id, points and time in app. */
    private val campusEvents = mutableMapOf<Long, MutableMap<String, JSONObject>>()
    private val campusPoints = mutableMapOf<Long, Int>()
    private val foregroundMs = mutableMapOf<Long, Long>()

    /** Today's reviewed news statements: (id, statement, true?). */
    private val news = listOf(
        Triple("news-rail", "本市新开通的地铁线路把城东和城西连在了一起。", true),
        Triple("news-library", "市图书馆从下个月起取消所有的借书服务。", false),
        Triple("news-river", "今年夏天的河道清理让河水变得更清澈了。", true),
        Triple("news-moon", "天文台宣布今晚的月亮会变成绿色。", false),
        Triple("news-garden", "学校的屋顶菜园今年第一次收获了西红柿。", true),
    ).map { (id, prompt, right) ->
        JSONObject().put("id", id).put("type", "trueFalse").put("choices", JSONArray(listOf("真", "假")))
            .put("answerIndex", if (right) 0 else 1).put("points", 600).put("revision", 1).put("timeLimit", 10)
            .put("stage", "初中").put("subject", "新闻").put("chapter", "news").put("prompt", prompt)
    }

    override fun install(server: StubServer) {
        server.route("POST", "$A/guest") { _ -> JSONObject().put("token", newToken(Learner(null))) }
        server.route("POST", "$A/login") { call ->
            val phone = call.body.optString("phone").trim()
            val password = call.body.optString("password")
            if (phone.isEmpty() || password.length < 6) throw StubError(400, "请输入手机号和至少 6 位密码")
            if (passwords.getOrPut(phone) { password } != password) throw StubError(401, "手机号或密码错误")
            val learner = accounts.getOrPut(phone) { Learner(phone) }
            // Points earned as a guest on this device go to the account.
            call.token?.let(learners::get)?.takeIf { it.phone == null && it !== learner }?.let { learner.points += it.points; it.points = 0 }
            JSONObject().put("token", newToken(learner))
        }
        server.route("GET", "$A/news/questions") { _ ->
            JSONObject().put("available", news.size).put("questions", JSONArray(news.shuffled().take(3)))
        }
        server.route("GET", "$A/content") { call ->
            if (call.headers["x-academy-catalog"] != "8") throw StubError(409, "题库版本不符")
            AcademyCampusContent.catalog()
        }
        server.route("GET", "$A/images/{key}") { call ->
            val key = call.param("key")
            if (!Regex("asset-[0-9a-f]{64}").matches(key)) throw StubError(404, "没有这张图片")
            RawReply("image/png", solidPng(key))
        }
        server.route("POST", "$A/runs/event") { call ->
            learner(call)
            val event = call.body
            if (event.optString("run").isBlank() || event.optString("kind").isBlank()) throw StubError(400, "事件格式无效")
            events.putIfAbsent(event.getString("id"), event)
            JSONObject()
        }
        server.route("POST", "$A/attempts/open") { call ->
            val learner = learner(call)
            val body = call.body
            val id = body.optString("id").ifBlank { throw StubError(400, "缺少作答编号") }
            question(body.optString("question")) ?: throw StubError(404, "没有这道题")
            val known = attempts[id]
            // Sending the same opening again (after a lost finish) is accepted as it was.
            if (known != null && (known.learner !== learner || known.body.toString() != body.toString())) throw StubError(409, "作答编号已被使用")
            if (known == null) attempts[id] = Attempt(learner, body)
            JSONObject()
        }
        server.route("POST", "$A/attempts/finish") { call ->
            val learner = learner(call)
            val attempt = attempts[call.body.optString("id")]?.takeIf { it.learner === learner } ?: throw StubError(404, "没有这次作答")
            if (attempt.finished) throw StubError(409, "这次作答已经完成")
            attempt.finished = true
            val question = question(attempt.body.getString("question"))!!
            val correct = isRight(question, call.body.opt("answer"))
            if (correct) learner.points += question.getInt("points")
            JSONObject().put("correct", correct)
        }
        server.route("GET", "$A/campus/leaderboard") { call ->
            val me = learner(call).takeIf { it.phone != null } ?: throw StubError(403, "请登录 LifeAcademy 后查看排行榜")
            val ranked = accounts.values.filter { it.points > 0 }.sortedByDescending { it.points }
            fun entry(l: Learner, rank: Int) = JSONObject().put("rank", rank).put("avatar", (l.phone!!.hashCode() and 7))
                .put("nickname", l.phone.take(3) + "****" + l.phone.takeLast(4)).put("points", l.points.toString()).put("isCurrent", l === me)
            JSONObject().put("top", JSONArray(ranked.take(20).mapIndexed { i, l -> entry(l, i + 1) }))
                .put("current", ranked.indexOf(me).takeIf { it >= 0 }?.let { entry(me, it + 1) })
        }

        server.route("POST", "/campus-scores") { call ->
            val user = call.user
            val list = call.body.optJSONArray("events") ?: throw StubError(400, "缺少成绩")
            val mine = campusEvents.getOrPut(user.id) { linkedMapOf() }
            for (i in 0 until list.length()) {
                val event = list.getJSONObject(i)
                val id = event.optString("id").ifBlank { throw StubError(400, "成绩缺少编号") }
                if (event.optString("kind") !in setOf("answer", "promotion", "graduation")) throw StubError(400, "成绩类型无效")
                // A batch resent after a lost reply counts each event once.
                if (mine.putIfAbsent(id, event) != null || event.optString("kind") != "answer") continue
                val question = question(event.optString("question")) ?: continue
                if (isRight(question, event.opt("answer"))) campusPoints.merge(user.id, question.getInt("points"), Int::plus)
            }
            JSONObject().put("accepted", list.length())
        }
        server.route("GET", "/campus-scores/leaderboard") { call ->
            val me = call.token?.let { runCatching { call.state.userFor(it) }.getOrNull() }
            val ranked = campusPoints.filterValues { it > 0 }.entries.sortedByDescending { it.value }
            fun entry(userId: Long, points: Int, rank: Int): JSONObject {
                val user = call.state.users.getValue(userId)
                return JSONObject().put("rank", rank).put("avatar", (userId % 8).toInt()).put("nickname", user.nickname)
                    .put("points", points.toString()).put("isCurrent", userId == me?.id).put("avatarUrl", user.avatarUrl.ifBlank { null })
            }
            JSONObject().put("top", JSONArray(ranked.take(20).mapIndexed { i, e -> entry(e.key, e.value, i + 1) }))
                .put("current", me?.let { u -> ranked.indexOfFirst { it.key == u.id }.takeIf { it >= 0 }?.let { entry(u.id, campusPoints.getValue(u.id), it + 1) } })
        }
        server.route("POST", "/me/activity") { call ->
            val user = call.user
            val elapsed = call.body.optInt("elapsedMs", -1)
            if (elapsed !in 0..90_000) throw StubError(400, "时长无效")
            val total = foregroundMs.merge(user.id, elapsed.toLong(), Long::plus)!!
            // One level per ten minutes in the app, up to 7.
            JSONObject().put("level", (total / 600_000L).coerceAtMost(7L)).put("totalMs", total)
        }
        // Unlike a speech service, no words are spoken. Every text gets the same 440 Hz tone, and
        // only the text's length changes the reply.
        server.route("GET", "/gettts") { call ->
            val text = call.query["text"].orEmpty()
            if (text.isBlank()) throw StubError(400, "缺少文本")
            RawReply("audio/wav", tone(text))
        }
    }

    /** The score events a user's app has sent, oldest first. */
    fun campusEventsOf(userId: Long): List<JSONObject> = campusEvents[userId]?.values?.toList().orEmpty()

    /** The time in app reported for a user, in milliseconds. */
    fun foregroundMsOf(userId: Long): Long = foregroundMs[userId] ?: 0L

    private fun newToken(learner: Learner): String {
        val token = sha256(java.util.UUID.randomUUID().toString())
        learners[token] = learner
        return token
    }

    private fun learner(call: Call): Learner = call.token?.let(learners::get) ?: throw StubError(401, "LifeAcademy 登录已失效")

    private fun question(id: String): JSONObject? =
        news.firstOrNull { it.getString("id") == id } ?: AcademyCampusContent.question(id)

    /** A single answer is the right choice's text; a multiple answer is the set of right choices. */
    private fun isRight(question: JSONObject, answer: Any?): Boolean {
        val choices = question.getJSONArray("choices")
        return when (answer) {
            is String -> answer == choices.getString(question.getInt("answerIndex"))
            is JSONArray -> {
                val right = question.optJSONArray("answerIndices")?.let { a -> List(a.length()) { choices.getString(a.getInt(it)) } }
                    ?: listOf(choices.getString(question.getInt("answerIndex")))
                List(answer.length()) { answer.optString(it) }.toSet() == right.toSet()
            }
            else -> false
        }
    }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A plain 8 kHz tone, 90 ms per character of [text] (at most 8 s), as a WAV file. */
    private fun tone(text: String): ByteArray {
        // Samples are 8-bit mono at 8,000 per second, so 10 characters give 900 ms, which is 7,200
        // samples. From 89 characters on, the 8 s cap holds the reply at 64,000 samples.
        val n = 8_000 * minOf(text.length * 90, 8_000) / 1_000
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8_000, 4); le(8_000, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(n, 4)
        repeat(n) { out.write((128 + 40 * sin(2 * Math.PI * 440 * it / 8_000)).toInt()) }
        return out.toByteArray()
    }

    /** A 4×3 PNG of one colour taken from [key]. */
    private fun solidPng(key: String): ByteArray {
        // Unlike a picture store, nothing is looked up: the red, green and blue bytes are the
        // key's last six hex digits. Any key that passes the 64-hex check gets a picture, so one
        // ending ff0000 comes back solid red.
        val rgb = key.takeLast(6).chunked(2).map { it.toInt(16).toByte() }
        val raw = ByteArrayOutputStream()
        repeat(3) { raw.write(0); repeat(4) { raw.write(rgb.toByteArray()) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArray(256).let { it.copyOf(deflater.deflate(it)) }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(body)
            out.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(4).putInt(3).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", packed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
