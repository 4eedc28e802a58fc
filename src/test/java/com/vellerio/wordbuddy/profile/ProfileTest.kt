/*
 * Drives the 我的 tab's daily features as a signed-in user: checking in today, making up yesterday
 * after a video, earning from a reward video and its cool-down, and saving a Douyin video from a
 * share text in the toolbox. Each test opens the tab, waits for the check-in card, taps through
 * the UI, and checks results on the stub user's points and ledger, on toasts, or on the saved
 * file. waitUntil advances the main looper's clock while polling, so the app's timers and the
 * server's answers come through. SignedIn, also used by the account tests, creates the user before
 * the activity starts.
 */
package com.vellerio.wordbuddy.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.vellerio.wordbuddy.stub.ProfileRoutes
import com.vellerio.wordbuddy.stub.StubUser
import com.vellerio.wordbuddy.ui.VocabViewModel
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The 我的 tab: check-in, make-up after a video, reward videos, the toolbox's downloads (J13, J14, J31). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val signedIn = SignedIn(server)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The stub server's user record, read directly for points and ledger.
     */
    private fun user(): StubUser = signedIn.user

    /**
     * The activity's own model, the one the screens hold.
     */
    private fun model() = ViewModelProvider(compose.activity)[VocabViewModel::class.java]

    /** Waits for [condition], letting the app's timers and the server run meanwhile. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Advancing the clock 50 ms per poll lets delayed tasks, such as a video's playback timer,
        // fire.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openProfileSignedIn() {
        compose.onNodeWithText("我的").performClick()
        // The check-in card shows only once the profile has loaded for the signed-in user.
        waitFor("连续签到")
    }

    @Test
    fun checkInTodayThenMakeUpYesterdayAfterAVideo() {
        openProfileSignedIn()
        compose.onNodeWithText("今天").performClick()
        waitFor("签到成功")
        // The first check-in gives 100 搭币 and a one-day streak.
        compose.onNodeWithText("获得 100 搭币，已连续签到 1 天").assertExists()
        compose.onNodeWithText("好的").performClick()

        // The last 补签 day of the row is yesterday.
        compose.onAllNodesWithText("补签")[2].performClick()
        val yesterday = LocalDate.now().minusDays(1)
        // The dialog names the day as month and day, without leading zeros.
        compose.onNodeWithText("补签 ${yesterday.monthValue}月${yesterday.dayOfMonth}日").assertExists()
        compose.onNodeWithText("看视频补签").performClick()
        waitFor("补签成功")
        // Yesterday and today are now a two-day streak; today's 100 plus yesterday's 100.
        compose.onNodeWithText("获得 100 搭币，已连续签到 2 天").assertExists()
        // 100 for today plus 100 for the make-up.
        assertEquals(200, user().points)
        // The ledger keeps the order the points were given, and names the make-up by its ISO date.
        assertEquals(listOf("每日签到", "补签 $yesterday"), user().ledger.map { it.reason })
    }

    @Test
    fun aRewardVideoEarnsPoints() {
        openProfileSignedIn()
        compose.onNodeWithText("去观看").performScrollTo().performClick()
        // One watch pays ProfileRoutes.POINTS_PER_WATCH, which the next line expects to be 1 500.
        waitUntil { ShadowToast.getTextOfLatestToast() == "获得 ${ProfileRoutes.POINTS_PER_WATCH} 搭币" }
        assertEquals(1500, user().points)
        // One watch leaves 19 of the day's count.
        waitFor("今日剩余 19 次")
        // Right after a watch the offer's cool-down runs: the button waits and plays nothing.
        compose.onNodeWithText("秒后可看", substring = true).performScrollTo().performClick()
        // The tap during the cool-down starts no playback and the points stay at 1 500.
        compose.onNodeWithText("播放中…").assertDoesNotExist()
        assertEquals(1500, user().points)
    }

    @Test
    fun theToolboxSavesADouyinVideoFromItsShareLink() {
        openProfileSignedIn()
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("工具箱"))
        compose.onNodeWithText("工具箱").performClick()
        compose.onNodeWithText("抖音").performClick()
        compose.onNodeWithText("下载").performClick()
        // Pressing 下载 with nothing entered only shows a toast asking for the share text.
        waitUntil { ShadowToast.getTextOfLatestToast() == "请粘贴抖音分享的文字或链接" }
        compose.onNode(hasSetTextAction()).performTextReplacement("复制打开抖音，看看我的作品 https://v.douyin.com/iRNBho6u/")
        compose.onNodeWithText("下载").performClick()
        // The video's title appears once the share link has been resolved.
        waitFor("清晨的海边")
        val movies = compose.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        // The file is saved in the app's external Movies directory and named after the title.
        assertTrue(File(movies, "清晨的海边.mp4").length() > 0)
    }
}

/** Signs a new user in on the stub server before the app starts. */
class SignedIn(private val server: StubServerRule) : ExternalResource() {
    lateinit var user: StubUser

    override fun before() {
        val session = server.signIn()
        // Looks up the stub user by the session's id so tests can read and assert its fields
        // directly.
        user = server.server.state.users.getValue(session.userId)
    }
}
