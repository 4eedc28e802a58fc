/*
 * Checks AcademyQuestion parsing, the news question fetch and the on-disk score queue of
 * CampusScores. Most checks run against the stub server; malformed news bodies come from a
 * throwaway local HTTP server instead. StubServerRule points the server property at the stub, and
 * resetAcademySingletons clears the process-wide AcademyClient and CampusScores before each test.
 * row builds one valid true/false question, which each case edits into the shape it needs.
 */
package com.vellerio.wordbuddy.academy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.academy.AcademyClient
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.CampusScores
import com.vellerio.wordbuddy.stub.AcademyRoutes
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the news quiz rests on: question checks and the score queue. */
@RunWith(RobolectricTestRunner::class)
class AcademyDataTest {
    @get:Rule val server = StubServerRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun freshSingletons() = resetAcademySingletons()

    /**
     * Each pair replaces a key, or removes it when the value is null. For example, row("id" to
     * "a") changes only the id.
     */
    private fun row(vararg edits: Pair<String, Any?>) = JSONObject()
        .put("id", "q1").put("type", "trueFalse").put("choices", JSONArray(listOf("真", "假"))).put("answerIndex", 1)
        .put("points", 600).put("revision", 2).put("timeLimit", 10).put("stage", "国中").put("subject", "新闻").put("prompt", "今天下雨。")
        .apply { edits.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) } }

    @Test
    fun aQuestionNeedsAValidAnswerPointsRevisionAndTimeLimitAndGetsCanonicalNames() {
        // The default stage and the overridden subject come back under canonical names: 国中 becomes
        // 初中 and 国文 becomes 语文.
        val ok = AcademyQuestion.from(row("subject" to "国文"), "news")!!
        assertEquals("初中", ok.stage)
        assertEquals("语文", ok.subject)
        assertEquals(1, ok.answerIndex)
        // Each edit alone must make from return null. The cases are: a missing answer, index 2
        // with only two choices, an index list containing 5, zero points, no revision, a time
        // limit of 2 or 121, a blank id, and a blank choice.
        listOf("answerIndex" to null, "answerIndex" to 2, "answerIndices" to JSONArray(listOf(0, 5)), "points" to 0,
            "revision" to null, "timeLimit" to 2, "timeLimit" to 121, "id" to " ", "choices" to JSONArray(listOf("真", " ")))
            .forEach { assertNull(it.toString(), AcademyQuestion.from(row(it), "news")) }
    }

    @Test
    fun newsNeedsExactlyThreeValidDistinctTrueFalseQuestionsOrReportsTooFew() {
        // The stub server's own feed yields three questions.
        assertEquals(3, runBlocking { AcademyClient.get(context).newsQuestions() }.size)
        fun served(body: JSONObject): Result<List<AcademyQuestion>> {
            // Port 0 lets the system pick a free port, which is read back from http.address.
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/") { ex ->
                val bytes = body.toString().toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            http.start()
            val saved = System.getProperty(WordBuddyApi.SERVER_PROPERTY)
            System.setProperty(WordBuddyApi.SERVER_PROPERTY, "http://127.0.0.1:${http.address.port}")
            // The property is swapped only for this fetch and restored in finally, so later
            // fetches go back to the stub server even if the fetch throws.
            return try { runCatching { runBlocking { AcademyClient.get(context).newsQuestions() } } } finally {
                System.setProperty(WordBuddyApi.SERVER_PROPERTY, saved); http.stop(0)
            }
        }
        fun news(available: Int, vararg rows: JSONObject) = JSONObject().put("available", available).put("questions", JSONArray(rows.toList()))
        val three = arrayOf(row("id" to "a"), row("id" to "b"), row("id" to "c"))
        assertEquals(listOf("a", "b", "c"), served(news(5, *three)).getOrThrow().map { it.id })
        // With available below three and no rows, the result is an empty list, not an error.
        assertEquals(emptyList<AcademyQuestion>(), served(news(2)).getOrThrow())
        // Every body must fail with the same message. The cases are: three rows while only two are
        // available, two rows, a duplicate id, a subject other than news, other true/false labels,
        // a type other than trueFalse, and no available field.
        listOf(
            news(2, *three), news(5, row("id" to "a"), row("id" to "b")), news(5, row("id" to "a"), row("id" to "a"), row("id" to "c")),
            news(5, row("id" to "a"), row("id" to "b"), row("id" to "c", "subject" to "数学")),
            news(5, row("id" to "a"), row("id" to "b"), row("id" to "c", "choices" to JSONArray(listOf("对", "错")))),
            news(5, row("id" to "a"), row("id" to "b"), row("id" to "c", "type" to "choice")),
            JSONObject().put("questions", JSONArray(three.toList())),
        ).forEach { assertEquals(it.toString(), "新闻题格式无效", served(it).exceptionOrNull()?.message) }
    }

    @Test
    fun queuedScoresWaitOutAFailedUploadAndAreRetriedInBatchesUntilTheServerHasThem() = runBlocking {
        val session = server.signIn()
        val scores = CampusScores.get(context)
        val question = AcademyQuestion.from(row("id" to "news-moon"), "news")!!
        // The session is replaced on the server: uploads fail and the answers stay queued on disk.
        val user = synchronized(server.server.state) { server.server.state.users.getValue(session.userId) }
        // Issuing a fresh token for the same user is what makes the session's stored token stale
        // on the server.
        val fresh = synchronized(server.server.state) { server.server.state.issueToken(user) }
        // The first answer is null, standing for a timed-out question; the other twelve answer 假,
        // which is choice 1 and therefore right.
        repeat(13) { scores.answer("run-1", question, if (it == 0) null else listOf("假")) }
        val queue = File(context.noBackupFilesDir, "campus-scores-${session.userId}.json")
        // With the stale token, personalRank must throw IOException, and all 13 answers stay in
        // the queue file.
        try { scores.personalRank(); fail("the replaced session must fail") } catch (_: IOException) {}
        assertEquals(13, JSONArray(queue.readText()).length())
        // Signed in again: the background retry sends them all, 12 and then 1, and empties the queue.
        SessionStore(context).save(session.copy(token = fresh))
        // Polls for up to 20 s for the background retry to delete the queue file.
        val deadline = System.currentTimeMillis() + 20_000
        while (queue.exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val sent = AcademyRoutes.campusEventsOf(session.userId)
        assertEquals(13, sent.size)
        assertTrue(sent.first().isNull("answer"))
        assertEquals("news-moon", sent.last().getString("question"))
        // The total is 12 right answers × 600 points = 7200; the null answer adds nothing.
        assertEquals("7200", scores.leaderboard().top.first { it.isCurrent }.points)
    }
}

/** The academy's singletons live for the process; each test starts them on its own app. */
fun resetAcademySingletons() {
    // Sets each class's static field named instance to null through reflection. getDeclaredField
    // throws if either class lacks that field.
    listOf(AcademyClient::class.java, CampusScores::class.java).forEach {
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
