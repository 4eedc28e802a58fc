/*
 * Tests the rules behind check-in, reward videos, password changes and notebook import by calling
 * VocabViewModel directly, with no activity. Most calls answer through a callback, and await turns
 * that into a value by running the main looper until the answer arrives. One test uses its
 * meanwhile hook to act on the stub server between a call's start and its answer, so the ad
 * network confirms a watch only after the server has already refused the first claim. Failures are
 * compared by their exception messages.
 */
package com.vellerio.wordbuddy.profile

import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.CheckInResult
import com.vellerio.wordbuddy.data.RewardVideoClaim
import com.vellerio.wordbuddy.stub.AdsRoutes
import com.vellerio.wordbuddy.ui.VocabViewModel
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules check-in, reward videos, passwords and notebook files rest on, through the view model. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val signedIn = SignedIn(server)

    /**
     * Lazy, so the model is built inside the test, after the rules have signed the user in.
     */
    private val model by lazy { VocabViewModel(ApplicationProvider.getApplicationContext()) }

    /** Starts [call], runs [meanwhile], then the main looper (its clock too) until the answer comes. */
    private fun <T> await(meanwhile: () -> Unit = {}, call: ((T) -> Unit) -> Unit): T {
        val answer = mutableListOf<T>()
        // The callback only records the answer; no answer can arrive until the main looper runs.
        call { answer += it }
        // Runs after the call has started and before any answer is processed, which is where a
        // test can change server state in between.
        meanwhile()
        val end = System.currentTimeMillis() + 15_000
        while (answer.isEmpty()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            // Each pass advances the main looper by 100 ms and runs due tasks, so delayed retries
            // are reached; the loop gives up after 15 s.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // single() fails if the callback answered more than once.
        return answer.single()
    }

    private fun message(result: Result<*>) = result.exceptionOrNull()?.message

    @Test
    fun oneCheckInADayAndMakeUpsOnlyForTheLastThreeDays() {
        assertTrue(await(call = model::performCheckIn) is CheckInResult.Success)
        // A second check-in the same day reports AlreadyCheckedIn.
        assertEquals(CheckInResult.AlreadyCheckedIn, await(call = model::performCheckIn))
        val today = LocalDate.now()
        // Four days ago, today and tomorrow all fall outside the three-day make-up range, and each
        // gets the same refusal.
        for (day in listOf(today.minusDays(4), today, today.plusDays(1))) {
            assertEquals(CheckInResult.Failed("只能补签最近 3 天内的日子"), await { model.performMakeupCheckIn(day.toString(), it) })
        }
        // Only the first check-in went into the ledger, which is why the total is 100.
        assertEquals(listOf("每日签到"), signedIn.user.ledger.map { it.reason })
        assertEquals(100, model.checkIn.value.totalPoints)
    }

    @Test
    fun aRewardClaimIsRetriedUntilTheAdNetworkConfirmsTheWatch() {
        val never = RewardVideoController.Watch("never-confirmed")
        // A watch the ad network never confirms is refused.
        assertEquals("需看完广告才能领搭币", message(await<Result<RewardVideoClaim>> { model.claimRewardVideo(never, false, it) }))

        // Runs whatever the first claim left on the main looper, so the next wait sees only tasks
        // from the new claim.
        ShadowLooper.idleMainLooper()
        // The ad network's confirmation arrives only after the server refused the first claim
        // (its answer is then waiting on the main thread).
        val late = RewardVideoController.Watch("confirmed-late")
        val claim = await<Result<RewardVideoClaim>>({
            // Duration.ZERO means nothing is scheduled; the loop waits until the server's refusal
            // has been posted to the main thread.
            while (ShadowLooper.shadowMainLooper().nextScheduledTaskTime == Duration.ZERO) Thread.sleep(5)
            synchronized(server.server.state) { AdsRoutes.confirmedWatches += late.id }
        }) { model.claimRewardVideo(late, false, it) }
        // The retried claim succeeds once the watch is confirmed, and 1 500 points reach the
        // claim, the server user and the model.
        assertEquals(1500, claim.getOrThrow().pointsEarned)
        assertEquals(1500, signedIn.user.points)
        assertEquals(1500, model.checkIn.value.totalPoints)
    }

    @Test
    fun aPasswordChangeNeedsTheCurrentPasswordAndTwoMatchingNewOnes() {
        // A mismatch is reported even with a valid length, and a too-short password is refused
        // even when both entries match.
        assertEquals("两次输入的新密码不一致", message(await { model.changePassword("", "abc123", "abc124", it) }))
        assertEquals("新密码至少 6 位", message(await { model.changePassword("", "abc", "abc", it) }))
        assertTrue(await<Result<Unit>> { model.changePassword("", "abc123", "abc123", it) }.isSuccess)
        // Once a password is set, a wrong current password blocks the change and the old password
        // no longer verifies.
        assertEquals("当前密码不正确", message(await { model.changePassword("wrong1", "xyz789", "xyz789", it) }))
        assertEquals("密码不正确", message(await { model.verifyLoginPassword("xyz789", it) }))
        assertTrue(await<Result<Unit>> { model.verifyLoginPassword("abc123", it) }.isSuccess)
    }

    @Test
    fun aFileThatIsNotANotebookExportIsRefused() {
        // Plain text and a JSON object with an empty notebooks array are both refused with the
        // same message.
        for (text in listOf("hello", """{"notebooks": []}""")) {
            // importNotebookJson is a suspend function, so runBlocking runs it and runCatching
            // keeps its exception.
            val error = runCatching { runBlocking { model.importNotebookJson(text) } }.exceptionOrNull()
            assertEquals("文件不是生词本导出文件", error?.message)
        }
    }
}
