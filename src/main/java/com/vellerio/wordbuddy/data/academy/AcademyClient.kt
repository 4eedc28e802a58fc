/*
 * Talks to the academy HTTP API and keeps a durable on-disk queue of answer attempts and life
 * events. News questions, the campus catalog, the leaderboard and login go straight to the server.
 * The record calls append to a JSON queue file and signal a background loop, which sends the queue
 * in order under requestMutex. Credentials come from AcademySessionStore, and a guest session is
 * created when none exists. The catalog is cached on disk so that a failed fetch can fall back to
 * a copy that parsed before.
 */
package com.vellerio.wordbuddy.data.academy

import android.content.Context
import android.util.AtomicFile
import com.vellerio.wordbuddy.data.WordBuddyApi
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A file that was never written reads as null rather than throwing.
 */
internal fun AtomicFile.readOrNull(): ByteArray? = try { readFully() } catch (_: FileNotFoundException) { null }

/**
 * On a failed write, failWrite discards the new data so the previous contents stay in place, and
 * the error still reaches the caller.
 */
internal fun AtomicFile.replace(bytes: ByteArray) {
  val output = startWrite()
  try {
    output.write(bytes)
    finishWrite(output)
  } catch (error: IOException) {
    failWrite(output)
    throw error
  }
}

/**
 * Obtained only through get. pendingMutex guards the queue file, requestMutex serializes draining
 * and login, and catalogMutex serializes catalog fetch and caching.
 */
class AcademyClient private constructor(context: Context) {
    private val session = AcademySessionStore(context.noBackupFilesDir)
    private val pendingFile = AtomicFile(File(context.noBackupFilesDir, "lifeacademy-pending-v1.json"))
    private val catalogFile = AtomicFile(File(context.cacheDir, "lifeacademy-campus-v8.json"))
    private val previousCatalogFile = AtomicFile(File(context.cacheDir, "lifeacademy-campus-v7.json"))
    private val pendingMutex = Mutex()
    private val requestMutex = Mutex()
    private val catalogMutex = Mutex()
    /**
     * Conflated, so any number of signals sent before the loop wakes collapse into one drain pass,
     * and trySend never suspends.
     */
    private val flushRequests = Channel<Unit>(Channel.CONFLATED)

    suspend fun newsQuestions(): List<AcademyQuestion> = withContext(Dispatchers.IO) {
        scheduleFlush()
        val decoded = request("news/questions")
        // A missing count reads as -1, which fails the check below.
        val availableCount = decoded.optInt("available", -1)
        val items = decoded.optJSONArray("questions")
        // A count of 0 to 2 with an empty list is not an error; for example, available 1 with []
        // returns an empty list.
        if (availableCount in 0..2 && items?.length() == 0) return@withContext emptyList()
        val questions = items.objects().mapNotNull {
            AcademyQuestion.from(it, chapter = "news")
                ?.takeIf { question ->
                    question.subject == News &&
                        question.type == "trueFalse" &&
                        question.choices == listOf("真", "假") &&
                        question.prompt.isNotBlank()
                }
        }
        // Any other shape needs exactly three distinct questions that pass the filter. For
        // example, available 5 with only two passing throws.
        if (
            availableCount < 3 ||
            questions.size != 3 ||
            questions.mapTo(mutableSetOf()) { it.id }.size != 3
        ) {
            throw AcademyException("新闻题格式无效")
        }
        questions
    }

    suspend fun campusCatalog(): AcademyCampusCatalog =
        withContext(Dispatchers.IO) {
            scheduleFlush()
            // Keeps concurrent fetches from interleaving writes to the cache file.
            catalogMutex.withLock {
                try {
                    val decoded = request("content")
                    val catalog = parseCatalog(decoded)
                    // The cache keeps only CatalogKeys plus the bodies of the campus questions
                    // that parsed, so a later read goes through the same parser.
                    val document = JSONObject()
                    CatalogKeys.forEach { document.put(it, decoded.opt(it)) }
                    document.put("questions", JSONArray(catalog.questions.map(AcademyQuestion::body)))
                    try {
                        catalogFile.replace(document.toString().toByteArray())
                    } catch (_: IOException) {
                        // The cached copy is only a fallback for later failures.
                    }
                    catalog
                } catch (error: AcademyException) {
                    // On failure, the first cache file that reads and parses wins, and errors
                    // while reading it are swallowed. If neither works, the original error is
                    // rethrown.
                    listOf(catalogFile, previousCatalogFile)
                        .firstNotNullOfOrNull { file ->
                            runCatching {
                                file.readOrNull()?.let { parseCatalog(JSONObject(it.decodeToString())) }
                            }.getOrNull()
                        } ?: throw error
                }
            }
        }

    fun newRunId(): String = UUID.randomUUID().toString()

    /**
     * Only asset- followed by 64 lowercase hex digits yields a URL; any other key gives null.
     */
    fun imageUrl(key: String): String? = if (assetKey.matches(key)) "${BaseUrl}images/$key" else null

    suspend fun recordAnswer(runId: String, question: AcademyQuestion, answer: String) {
        queueAttempt(runId, question, answer, multiple = false)
    }

    suspend fun recordMultipleAnswers(
        runId: String,
        question: AcademyQuestion,
        answers: List<String>?,
    ) {
        queueAttempt(
            runId,
            question,
            answers?.let(::JSONArray),
            multiple = true,
        )
    }

    /**
     * One queue item holds both the open and finish payloads under a shared fresh attempt id, so
     * they are sent together and in that order. A null answer is stored as JSON null.
     */
    private suspend fun queueAttempt(
        runId: String,
        question: AcademyQuestion,
        answer: Any?,
        multiple: Boolean,
    ) {
        val attemptId = newRunId()
        enqueue(
            JSONObject()
                .put(
                    "opened",
                    JSONObject()
                        .put("id", attemptId)
                        .put("run", runId)
                        .put("question", question.id)
                        .put("revision", question.revision)
                        .put("multiple", multiple),
                ).put(
                    "finished",
                    JSONObject()
                        .put("id", attemptId)
                        .put("answer", answer ?: JSONObject.NULL),
                ),
        )
    }

    suspend fun recordLifeEvent(
        runId: String,
        kind: String,
        marker: String,
        reserve: Boolean = false,
    ) {
        val event = JSONObject()
            .put("id", newRunId())
            .put("run", runId)
            .put("kind", kind)
            .put("marker", marker)
        // The field is omitted unless true.
        if (reserve) event.put("reserve", true)
        enqueue(JSONObject().put("event", event))
    }

    suspend fun campusLeaderboard(): AcademyLeaderboard = withContext(Dispatchers.IO) {
        requestMutex.withLock {
            // Only a session with an account fingerprint may see the board. Guests and missing
            // sessions get status 403.
            val credential = session.read()
                ?.takeIf { it.account != null }
                ?: throw AcademyException("请登录 LifeAcademy 后查看排行榜", status = 403)
            // Queued items are sent before the board is requested. A drain failure aborts this
            // call.
            drainPending()
            val decoded = request("campus/leaderboard", token = credential.token)
            try {
                AcademyLeaderboard(
                    top = decoded.getJSONArray("top").objects()
                        .map(AcademyLeaderboardEntry::from),
                    current = decoded.optJSONObject("current")
                        ?.let(AcademyLeaderboardEntry::from),
                )
            } catch (error: JSONException) {
                throw AcademyException("排行榜格式无效", cause = error)
            }
        }
    }

    suspend fun passwordLogin(phone: String, password: String) {
        withContext(Dispatchers.IO) {
            requestMutex.withLock {
                val trimmedPhone = phone.trim()
                val account = accountFingerprint(trimmedPhone)
                val current = session.read()
                // When a different account logs in, items queued under the current session are
                // sent before the session is replaced.
                if (
                    current?.account != null &&
                    current.account != account
                ) {
                    drainPending()
                }
                val decoded = request(
                    "login",
                    JSONObject()
                        .put("phone", trimmedPhone)
                        .put("password", password),
                    current?.token,
                )
                // Saves the new token with the phone's fingerprint, then signals a flush so queued
                // items go out under it.
                session.write(AcademyCredential(requiredToken(decoded), account))
                scheduleFlush()
            }
        }
    }

    private suspend fun enqueue(item: JSONObject): Unit =
        withContext(Dispatchers.IO + NonCancellable) {
            pendingMutex.withLock {
                val queue = readPending()
                queue.put(item)
                writePending(queue)
            }
            scheduleFlush()
        }

    private fun scheduleFlush() {
        flushRequests.trySend(Unit)
    }

    /**
     * Sends queue items one at a time from the head. All callers hold requestMutex and enqueue
     * only appends, so index 0 is still the item just sent when it is removed.
     */
    private suspend fun drainPending() {
        while (true) {
            val item = pendingMutex.withLock { readPending().optJSONObject(0) } ?: break
            val credential = credential()
            try {
                sendPending(item, credential)
            } catch (error: AcademyException) {
                // A guest token rejected with 401 gets one retry under a new guest session;
                // account sessions do not.
                if (error.status == 401 && credential.account == null) {
                    try {
                        sendPending(item, newGuest())
                    } catch (retryError: AcademyException) {
                        // Discarded statuses drop the item. Any other failure, such as status 0
                        // from a network error, stops the drain and leaves the item at the head.
                        if (retryError.status !in DiscardedPendingStatuses) throw retryError
                    }
                } else if (error.status !in DiscardedPendingStatuses) {
                    throw error
                }
            }
            // Reached after a success or a discarded status.
            pendingMutex.withLock {
                val queue = readPending()
                queue.remove(0)
                writePending(queue)
            }
        }
    }

    private fun sendPending(item: JSONObject, credential: AcademyCredential) {
        val event = item.optJSONObject("event")
        if (event != null) {
            request("runs/event", event, credential.token)
        } else {
            // If finish fails after open succeeded, the whole item, open included, is sent again
            // on the next drain.
            request("attempts/open", item.getJSONObject("opened"), credential.token)
            request("attempts/finish", item.getJSONObject("finished"), credential.token)
        }
    }

    /**
     * Creates and saves a guest session when none is stored.
     */
    private fun credential(): AcademyCredential = session.read() ?: newGuest()

    private fun newGuest(): AcademyCredential {
        val decoded = request("guest", JSONObject())
        return AcademyCredential(
            requiredToken(decoded),
            account = null,
        ).also(session::write)
    }

    /**
     * A missing queue file reads as an empty queue.
     */
    private fun readPending(): JSONArray = pendingFile.readOrNull()?.decodeToString()
        ?.let(::JSONArray) ?: JSONArray()

    private fun writePending(items: JSONArray) = pendingFile.replace(items.toString().toByteArray())

    /**
     * JSON shape errors become AcademyException, which campusCatalog's fallback catches.
     */
    private fun parseCatalog(decoded: JSONObject): AcademyCampusCatalog = try {
        AcademyCampusCatalog.from(decoded)
    } catch (error: JSONException) {
        throw AcademyException("校园题库格式无效", cause = error)
    }

    private fun request(
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject =
        (URL("$BaseUrl$path").openConnection() as HttpURLConnection).run {
            try {
                // A redirect is not followed, so a 3xx status reaches the status check as an
                // error.
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 12_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                if (path == "content") {
                    setRequestProperty("X-Academy-Catalog", CampusCatalogVersion)
                }
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                // A body turns the call into a JSON POST; without one it stays a GET.
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = responseCode
                // errorStream can be null, which leaves response null.
                val stream = if (status in 200..299) inputStream else errorStream
                val response = stream?.bufferedReader()?.use { it.readText() }
                if (status !in 200..299) {
                    throw AcademyException(
                        message = response?.let {
                            runCatching { JSONObject(it).stringOrNull("error") }.getOrNull()
                        } ?: "无法连接 LifeAcademy，请稍后重试",
                        status = status,
                    )
                }
                // An empty 2xx body fails to parse and is reported as unreadable data.
                JSONObject(response.orEmpty())
            } catch (error: AcademyException) {
                throw error
            } catch (error: JSONException) {
                throw AcademyException("LifeAcademy 返回的数据无法读取", cause = error)
            } catch (error: IOException) {
                throw AcademyException("无法连接 LifeAcademy，请稍后重试", cause = error)
            } finally {
                disconnect()
            }
        }

    private fun requiredToken(decoded: JSONObject): String =
        decoded.stringOrNull("token")
            ?.takeIf { sessionToken.matches(it) }
            ?: throw AcademyException("LifeAcademy 登录失败")

    /**
     * SHA-256 of the trimmed phone, written as two hex digits per digest byte, so 32 bytes become
     * 64 characters.
     */
    private fun accountFingerprint(phone: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(phone.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val News = "新闻"
        /** The academy lives under the app's server setting. */
        private val BaseUrl: String get() = WordBuddyApi.serverBaseUrl().trimEnd('/') + "/academy/v1/"
        private const val CampusCatalogVersion = "8"
        /**
         * Queued items answered with these statuses are dropped instead of kept for retry.
         */
        private val DiscardedPendingStatuses = setOf(400, 403, 404, 409)
        private val assetKey = Regex("""asset-[0-9a-f]{64}""")
        private val sessionToken = Regex("""[0-9a-f]{64}""")
        private val CatalogKeys = listOf(
            "campus_board",
            "campus_tile_questions",
            "campus_tile_rules",
            "rules",
        )

        @Volatile
        private var instance: AcademyClient? = null

        /**
         * Double-checked locking on the volatile field yields one client per process, built from
         * the application context.
         */
        fun get(context: Context): AcademyClient =
            instance ?: synchronized(this) {
                instance ?: AcademyClient(context.applicationContext).also { instance = it }
            }
    }

    init {
        // Each flush signal drains the queue under requestMutex. Failures other than cancellation
        // are ignored, and unsent items wait for the next signal.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            for (ignored in flushRequests) {
                try {
                    requestMutex.withLock { drainPending() }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Keep retrying when the next academy event or account change is signalled.
                }
            }
        }
        // Sends anything already in the queue file once the client is created.
        scheduleFlush()
    }
}
