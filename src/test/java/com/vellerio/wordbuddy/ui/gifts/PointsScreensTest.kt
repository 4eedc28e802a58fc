/*
 * These tests cover the points pages reached from the profile: the ledger, leaderboards, buying
 * points, gift redemption and withdrawals. Rules run in order: the stub server, then SignedInUser
 * signing in a fresh user, then the compose rule launching MainActivity. Each test seeds points,
 * users or orders directly into the server state while holding its monitor, and drives the UI
 * through open. It waits with helpers that advance the main looper's clock 50 ms per poll. WeChat
 * confirmations are completed by answerFromWeChat, which starts WXEntryActivity with the intent
 * the app launched.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.stub.GiftsRoutes
import com.vellerio.wordbuddy.stub.StubUser
import com.vellerio.wordbuddy.wxapi.WXEntryActivity
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The points pages, from the profile's 积分商城, against the stub server (J20–J24). */
@RunWith(RobolectricTestRunner::class)
class PointsScreensTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val signedIn = SignedInUser(server)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = server.server.state
    /**
     * The user is looked up from the server on each access by the session's id; getValue throws if
     * it is missing.
     */
    private val user: StubUser get() = state.users.getValue(signedIn.session.userId)

    /**
     * Points are added under the state's monitor; the reason defaults to 每日签到.
     */
    private fun addPoints(points: Int, reason: String = "每日签到") = synchronized(state) { state.addPoints(user, points, reason) }

    /** Opens 我的 → 积分商城, then the mall's link [link] unless null. */
    private fun open(link: String?) {
        compose.onNodeWithText("我的").performClick()
        waitFor("积分商城")
        compose.onNodeWithText("积分商城").performClick()
        waitFor("单词卡片套装")
        if (link != null) compose.onNodeWithText(link).performClick()
    }

    /** Waits for [text], letting the main looper's clock run (the ad stand-in plays on it). */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Each poll moves the main looper's clock 50 ms, so delayed work due during the wait gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A timeout becomes an AssertionError naming the expected text and the latest toast, with the
     * timeout as its cause.
     */
    private fun waitToast(text: String) = runCatching {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowToast.getTextOfLatestToast()?.contains(text) == true
        }
    }.getOrElse { throw AssertionError("toast '$text', last: " + ShadowToast.getTextOfLatestToast(), it) }

    /** Scrolls the topmost list, the open page's, to [text], waiting for it to be there. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A missing target or a not-yet-built list throws inside runCatching, which turns it into
        // another poll instead of a failure.
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun ledgerShowsBalanceAndPagesOlderEntries() {
        (1..25).forEach { addPoints(10, "每日签到:第${it}天") }
        open("搭币明细")
        waitFor("第25天")
        scrollTo("加载更多")
        compose.onAllNodesWithText("第5天").assertCountEquals(0)
        compose.onNodeWithText("加载更多").performClick()
        scrollTo("第1天")
        compose.onAllNodesWithText("加载更多").assertCountEquals(0)
    }

    @Test
    fun leaderboardsRankByBoardAndPeriod() {
        val a = user.also { it.nickname = "榜首甲" }
        // The second user is created with the state's monitor held, like every other change made
        // here.
        val b = synchronized(state) { state.createUser("往日乙", "13900001111") }
        val zone = ZoneId.of("Asia/Shanghai")
        val today = LocalDate.now(zone)
        // Another day of this year: yesterday, or tomorrow on the first of January.
        val other = listOf(today.minusDays(1), today.plusDays(1)).first { it.year == today.year }
        synchronized(state) {
            state.addPoints(a, 900_000, "每日签到")
            // The balance is 900000 − 1000 = 899000, yet the board is expected to show 900000, so
            // this board ignores the spending entry.
            state.addPoints(a, -1_000, "兑换礼品")
            state.addPoints(b, 800_000, "每日签到")
            // The second user's only entry is moved to noon on the other day, so the default board
            // leaves it out and 当年 includes it.
            b.ledger[b.ledger.lastIndex] = b.ledger.last().copy(atMillis = other.atTime(12, 0).atZone(zone).toInstant().toEpochMilli())
            // This adds one withdrawal by the first user, which the 提现榜 must show as ¥999.00.
            GiftsRoutes.withdrawals += GiftsRoutes.Withdrawal(state.newId(), a.id, "alipay", "x", 99_900, 999_000, System.currentTimeMillis())
        }
        open("排行榜")
        waitFor("榜首甲")
        compose.onNodeWithText("900000").assertExists()
        compose.onAllNodesWithText("往日乙").assertCountEquals(0)
        compose.onNodeWithText("当年").performClick()
        waitFor("往日乙")
        compose.onNodeWithText("提现榜").performClick()
        waitFor("¥999.00")
    }

    @Test
    fun buyingPointsLeavesAnUnpaidOrderThatPaysOnResume() {
        open("购买搭币")
        waitFor("600 搭币")
        scrollTo("¥98")
        // Tapping ¥6 creates an order and leaves it unpaid; 订单未支付 is the expected toast.
        compose.onNodeWithText("¥6").performClick()
        waitToast("订单未支付")
        val order = synchronized(state) { GiftsRoutes.orders.single { it.userId == user.id } }
        assertEquals("pending", order.status)
        // WeChat Pay is not open: no order is made.
        scrollTo("微信")
        compose.onNodeWithText("微信").performClick()
        scrollTo("¥30")
        compose.onNodeWithText("¥30").performClick()
        waitToast("尚未开通")
        // The WeChat attempt is refused before reaching the server, so the user still has exactly
        // one order.
        assertEquals(1, synchronized(state) { GiftsRoutes.orders.count { it.userId == user.id } })

        compose.onNodeWithText("购买记录").performClick()
        waitFor("待支付")
        // The order is marked paid on the server before 继续支付, so resuming finds it paid and
        // credits 600 points.
        synchronized(state) { GiftsRoutes.markPaid(state, order) }
        compose.onNodeWithText("继续支付").performClick()
        waitToast("支付成功")
        waitFor("已到账")
        assertEquals(600, user.points)
    }

    @Test
    fun leavingPurchaseHistoryWhileItLoadsShowsNoToast() {
        open("购买搭币")
        waitFor("600 搭币")
        // toastsOnLeavingWhileLoading opens purchase history, leaves at once with 返回, and returns
        // how many toasts appeared; none are allowed.
        assertEquals(0, server.toastsOnLeavingWhileLoading(compose, compose.onNodeWithText("购买记录"), compose.onNodeWithContentDescription("返回")))
    }

    @Test
    fun giftRedeemsWithTheAddressAndNeedsEnoughPoints() {
        // Starting from 1000 points, the first gift leaves 200, so it costs 800. The second gift
        // costs more than the remaining 200.
        addPoints(1000)
        open(null)
        compose.onAllNodesWithText("兑换")[0].performClick()
        compose.onNode(hasText("收货人") and hasSetTextAction()).performTextInput("张三")
        compose.onNode(hasText("手机号") and hasSetTextAction()).performTextInput("13800001234")
        compose.onNode(hasText("详细地址") and hasSetTextAction()).performTextInput("北京市海淀区1号")
        compose.onNodeWithText("确认兑换").performClick()
        waitToast("剩余 200 搭币")
        val order = synchronized(state) { GiftsRoutes.giftOrders.last() }
        // The latest gift order on the server must carry the address detail exactly as typed.
        assertEquals("北京市海淀区1号", order.getJSONObject("shipping").getString("detail"))

        compose.onAllNodesWithText("兑换")[1].performClick()
        compose.onNode(hasText("收货人") and hasSetTextAction()).performTextInput("张三")
        compose.onNode(hasText("手机号") and hasSetTextAction()).performTextInput("13800001234")
        compose.onNode(hasText("详细地址") and hasSetTextAction()).performTextInput("北京市海淀区1号")
        compose.onNodeWithText("确认兑换").performClick()
        waitToast("搭币不足")
        // A refused redemption deducts nothing.
        assertEquals(200, user.points)
    }

    @Test
    fun withdrawalAfterTheAdShowsInHistoryAndNeedsEnoughPoints() {
        addPoints(1500)
        // The Alipay account is bound through the API before the page opens, and the page shows it
        // masked.
        WordBuddyApi().request("PATCH", "/me", signedIn.session.token, JSONObject().put("alipayAccount", "13800001234").put("alipayName", "张三"))
        open("提现")
        waitFor("138****1234")
        scrollTo("看广告后提现")
        compose.onNodeWithText("¥1.00").performClick()
        compose.onNodeWithText("看广告后提现").performClick()
        waitFor("确认提现")
        // Index 1 is the dialog's button; another node with the same text comes first.
        compose.onAllNodesWithText("确认提现")[1].performClick()
        waitToast("提现成功")
        scrollTo("已到账")
        // 1500 − 500 = 1000 points went on the ¥1.00 withdrawal. The second ¥1.00 needs 1000 but
        // only 500 remain, so it must be refused and leave 500.
        assertEquals(500, user.points)

        scrollTo("看广告后提现")
        compose.onAllNodesWithText("¥1.00")[0].performClick()
        compose.onNodeWithText("看广告后提现").performClick()
        waitFor("确认提现")
        compose.onAllNodesWithText("确认提现")[1].performClick()
        waitToast("搭币不足")
        assertEquals(500, user.points)
    }

    @Test
    fun wechatWithdrawalWaitsForTheReceiptConfirmedInWeChat() {
        addPoints(300)
        WordBuddyApi().request("PATCH", "/me", signedIn.session.token, JSONObject().put("wechatAccount", "wx-user-2024"))
        open("提现")
        waitFor("wx-****2024")
        compose.onNodeWithText("微信").performClick()
        scrollTo("看广告后提现")
        compose.onNodeWithText("¥0.30").performClick()
        compose.onNodeWithText("看广告后提现").performClick()
        waitFor("确认提现")
        // The next WeChat confirmation is answered as cancelled, so the first attempt ends with
        // 已取消确认 and the withdrawal waits with 待确认收款.
        WXAPIFactory.cancelNext = true
        compose.onAllNodesWithText("确认提现")[1].performClick()
        answerFromWeChat()
        waitToast("已取消确认")
        scrollTo("确认收款")
        compose.onNodeWithText("待确认收款").assertExists()
        // This second confirmation is not cancelled; it completes, and all 300 points are spent on
        // ¥0.30.
        compose.onNodeWithText("确认收款").performClick()
        answerFromWeChat()
        waitToast("请在微信里点确认收款")
        scrollTo("已到账")
        assertEquals(0, user.points)
    }

    /** WeChat answers by starting the app's WXEntryActivity; the test starts it, as the system would. */
    private fun answerFromWeChat() {
        var answer: Intent? = null
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            answer = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            answer != null
        }
        // nextStartedActivity removes the intent it returns, so each call handles a new answer.
        // setup takes WXEntryActivity through its lifecycle so it processes that answer.
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
    }
}

/** Signs a new user in before the app starts. */
class SignedInUser(private val server: StubServerRule) : ExternalResource() {
    /**
     * This is set in before(); reading it before the rule runs throws.
     */
    lateinit var session: UserSession

    override fun before() {
        // A random four-digit suffix gives each test's user a different nickname.
        session = server.signIn("用户" + (1000..9999).random())
    }
}
