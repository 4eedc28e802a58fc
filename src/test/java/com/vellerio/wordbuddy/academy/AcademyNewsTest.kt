package com.vellerio.wordbuddy.academy

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.stub.AcademyRoutes
import com.vellerio.wordbuddy.ui.academy.legends.AcademyCampusActivity
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The academy news quiz opened from 我的 → 词搭子学院 (a guest signs in first), and the time-in-app reports of its activity. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of their own: the time reports' process-wide sender starts fresh, not stalled by another
// test that ended with its answer still queued on the main thread.
@Config(instrumentedPackages = ["com.vellerio.wordbuddy.academy.news"])
class AcademyNewsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private lateinit var session: UserSession

    @Before
    fun signedIn() {
        resetAcademySingletons()
        // Each clip plays for 300 ms; the looping music runs for an hour, so it never wraps in a test.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(if (Thread.currentThread().stackTrace.any { it.methodName == "startMusic" }) 3_600_000 else 300, 0)
        }
        session = server.signIn()
    }

    /** Moves the device's clock and then the screen's clock on by [ms], a second at a time. */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 1_000L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
            left -= step
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets up to [ms] of screen time pass in 100 ms steps until [text] shows. */
    private fun awaitText(text: String, ms: Long = 30_000) {
        var left = ms
        while (!shows(text)) {
            check(left > 0) { "「$text」 never showed" }
            pass(100); left -= 100
        }
    }

    /**
     * Waits for the server to have [what]; then lets its answers come back to the main thread, since
     * one left queued when a test ends would never run.
     */
    private fun waitForServer(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) { check(System.currentTimeMillis() < deadline) { what }; Thread.sleep(50); pass(10) }
        repeat(6) { Thread.sleep(50); pass(10) }
    }

    private fun openNewsFromProfile(): ActivityScenario<AcademyNewsActivity> {
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("我的").performClick()
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("词搭子学院"))
        compose.onNodeWithText("词搭子学院").performClick()
        compose.waitForIdle()
        var intent: Intent? = null
        main.onActivity { intent = shadowOf(it).nextStartedActivityForResult.intent }
        return ActivityScenario.launch<AcademyNewsActivity>(intent!!).also { compose.mainClock.autoAdvance = false }
    }

    @Test
    fun aGuestTappingTheAcademyIsAskedToSignIn() {
        SessionStore(ApplicationProvider.getApplicationContext()).clear()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("我的").performClick()
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("词搭子学院"))
        compose.onNodeWithText("词搭子学院").performClick()
        compose.onNodeWithText("支付宝登录").assertExists()
    }

    @Test
    fun aSignedInUserAnswersTheNewsLetsOneTimeOutSeesResultAndSignOffAndGoesOnToTheCampus() {
        val news = openNewsFromProfile()
        awaitText("这里是陈溶和张燕。")
        awaitText("解答数  3 道")
        listOf("真", "假").forEach { pick ->
            awaitText("请选择真或假")
            compose.onNodeWithText(pick).performClick()
            awaitText("回答")
        }
        awaitText("请选择真或假")
        awaitText("TIME OUT", 12_000)
        assertTrue(shows("时间到"))
        awaitText("CLEAR")
        awaitText("〈 文艺知识度 〉")
        awaitText("下面马上就是您久等的节目。")
        var campus: Intent? = null
        while (campus == null) {
            pass(100)
            news.onActivity { campus = shadowOf(it).nextStartedActivity?.takeIf { i -> i.component?.className == AcademyCampusActivity::class.java.name } }
        }
        pass(100)
        news.onActivity { assertTrue(it.isFinishing) }
        val correct = campus!!.getIntExtra("com.vellerio.wordbuddy.academy.NEWS_CORRECT", -1)
        assertEquals(3, campus!!.getIntExtra("com.vellerio.wordbuddy.academy.NEWS_TOTAL", -1))
        assertEquals(1000 * correct, campus!!.getIntExtra("com.vellerio.wordbuddy.academy.OPENING_SCORE", -1))
        // The three answers reach the server, the timed-out one as no answer.
        waitForServer("scores never arrived") { AcademyRoutes.campusEventsOf(session.userId).size == 3 }
        val sent = AcademyRoutes.campusEventsOf(session.userId)
        assertEquals(listOf("[\"真\"]", "[\"假\"]", "null"), sent.map { it.opt("answer").toString() })
        assertEquals(1, sent.map { it.getString("run") }.distinct().size)
        // Leaving sends the activity's last time report.
        val reported = AcademyRoutes.foregroundMsOf(session.userId)
        news.close()
        waitForServer("no report on leaving") { AcademyRoutes.foregroundMsOf(session.userId) > reported }
    }

    @Test
    fun theNewsActivityReportsItsTimeInAppWhileResumedAndOnLeaving() {
        val news = openNewsFromProfile()
        pass(31_000)
        waitForServer("no 30 s report") { AcademyRoutes.foregroundMsOf(session.userId) >= 30_000 }
        pass(5_000)
        news.moveToState(Lifecycle.State.CREATED)
        waitForServer("no report on leaving") { AcademyRoutes.foregroundMsOf(session.userId) >= 35_000 }
        assertTrue(AcademyRoutes.foregroundMsOf(session.userId) < 40_000)
    }
}
