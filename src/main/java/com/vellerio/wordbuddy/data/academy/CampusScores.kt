/*
 * Keeps score events (answers and exam completions) for the signed-in account in a per-user file
 * and uploads them to the server in batches. Enqueuing appends to the file under fileLock, then
 * signals a channel. A background coroutine reads that channel and runs sync with retries. sync is
 * serialized by syncLock and stops as soon as the session's user id changes. Leaderboard reads run
 * sync first, so their ranks include the pending events.
 */
package com.vellerio.wordbuddy.data.academy

import android.content.Context
import android.util.AtomicFile
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.WordBuddyApi
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Durable account-owned score events. */
class CampusScores private constructor(context: Context) {
    private val directory = context.noBackupFilesDir
    private val sessions = SessionStore(context)
    private val api = WordBuddyApi()
    private val fileLock = Mutex()
    private val syncLock = Mutex()
    /**
     * CONFLATED holds at most one pending signal, so many refresh calls made during a sync
     * collapse into one further pass.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            for (ignored in requests) {
                // Up to five attempts per request, with a doubling back-off between them.
                var delayMillis = 2_000L
                var attempt = 0
                while (attempt < 5) {
                    if (attempt > 0) delay(delayMillis)
                    // CancellationException is rethrown so that cancelling the scope ends the loop
                    // instead of counting as a failed attempt.
                    try {
                        sync()
                        break
                    } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
                        // Attempts after the first wait 4s, 8s, 16s and then 32s. After the fifth
                        // failure the signal is dropped until the next refresh.
                        delayMillis *= 2
                        attempt++
                    }
                }
            }
        }
    }

    /**
     * trySend never suspends; on a conflated channel it replaces any pending signal.
     */
    fun refresh() { requests.trySend(Unit) }

    suspend fun answer(runId: String, question: AcademyQuestion, picked: List<String>?, roundId: String? = null, tileId: String? = null) {
        enqueue(
            event("answer", runId, roundId, tileId)
                .put("question", question.id)
                .put("revision", question.revision)
                .put("answer", picked?.let { JSONArray(it) } ?: JSONObject.NULL),
        )
    }

    suspend fun completeExam(runId: String, roundId: String, tileId: String, awardPoints: Boolean = false) {
        enqueue(event(if (awardPoints) "promotion" else "graduation", runId, roundId, tileId))
    }

    suspend fun leaderboard(): AcademyLeaderboard {
        val session = sessions.load()
        // Without a session, sync is skipped and the board is fetched with a null token. A failed
        // sync goes to the background retry loop and does not fail the fetch.
        if (session != null) {
            try {
                sync()
            } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
                refresh()
            }
        }
        return api.fetchCampusLeaderboard(session?.token)
    }

    suspend fun personalRank(): AcademyLeaderboardEntry? {
        val session = sessions.load() ?: return null
        sync()
        // These user-id checks, before and after the fetch, return null if the account switched
        // meanwhile.
        if (sessions.load()?.userId != session.userId) return null
        return api.fetchCampusLeaderboard(session.token).current?.takeIf { sessions.load()?.userId == session.userId }
    }

    private fun event(kind: String, runId: String?, roundId: String?, tileId: String?) = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("kind", kind)
        .put("run", runId)
        .put("round", roundId)
        .put("tile", tileId)

    private suspend fun enqueue(event: JSONObject) {
        // Events are dropped when no one is signed in.
        val session = sessions.load() ?: return
        val userId = session.userId
        // NonCancellable lets the append finish even if the caller is cancelled.
        withContext(Dispatchers.IO + NonCancellable) {
            val file = scoresFile(userId)
            // The read-modify-write runs under fileLock so it cannot interleave with sync's
            // removal step.
            fileLock.withLock { file.write(file.read().apply { put(event) }) }
            refresh()
        }
    }

    // Uploads queued events in batches of 12 until the queue is empty or the account changes.
    private suspend fun sync() {
        syncLock.withLock {
            val session = sessions.load() ?: return
            val userId = session.userId
            val file = scoresFile(userId)
            while (true) {
                if (sessions.load()?.userId != userId) return
                val batch = fileLock.withLock { file.read().objects().take(12) }
                if (batch.isEmpty()) return
                // If this call throws, the batch stays in the file and the exception reaches the
                // caller.
                api.submitCampusScores(session.token, JSONArray(batch))
                val accepted = batch.mapTo(HashSet(), { it.getString("id") })
                fileLock.withLock {
                    // The file is read again so events appended during the upload are kept. For
                    // example, with 15 queued, 12 uploaded and 2 added meanwhile, 5 remain for the
                    // next pass.
                    val remaining = file.read().objects().filterNot { it.getString("id") in accepted }
                    file.write(JSONArray(remaining))
                }
            }
        }
    }

    private fun scoresFile(userId: Long) = AtomicFile(File(directory, "campus-scores-$userId.json"))
    private fun AtomicFile.read(): JSONArray = readOrNull()?.decodeToString()?.let { JSONArray(it) } ?: JSONArray()
    private fun AtomicFile.write(events: JSONArray) {
        // An empty queue deletes the file instead of writing [].
        if (events.length() == 0) return delete()
        replace(events.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        @Volatile private var instance: CampusScores? = null
        fun get(context: Context): CampusScores = instance ?: synchronized(this) {
            instance ?: CampusScores(context.applicationContext).also { instance = it }
        }
    }
}
