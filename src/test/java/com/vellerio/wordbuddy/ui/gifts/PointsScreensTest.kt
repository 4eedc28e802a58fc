package com.vellerio.wordbuddy.ui.gifts

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.stub.GiftsRoutes
import com.vellerio.wordbuddy.stub.StubUser
import com.vellerio.wordbuddy.ui.BuyPointsOverlay
import com.vellerio.wordbuddy.ui.GiftsOverlays
import com.vellerio.wordbuddy.ui.LeaderboardOverlay
import com.vellerio.wordbuddy.ui.Overlay
import com.vellerio.wordbuddy.ui.PointsLedgerOverlay
import com.vellerio.wordbuddy.ui.PointsMallOverlay
import com.vellerio.wordbuddy.ui.PointsWithdrawOverlay
import com.vellerio.wordbuddy.ui.design.DesignScaleProvider
import com.vellerio.wordbuddy.ui.theme.HotWordsTheme
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The points pages as the profile opens them (GiftsOverlays), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PointsScreensTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val overlay = mutableStateOf<Overlay>(Overlay.None)

    /** A signed-in user holding [points], earned today. */
    private fun user(points: Int, name: String = "用户" + (1000..9999).random()): Pair<UserSession, StubUser> {
        val session = server.signIn(name)
        val user = synchronized(server.server.state) {
            server.server.state.users.getValue(session.userId).also { if (points > 0) server.server.state.addPoints(it, points, "check_in") }
        }
        return session to user
    }

    private fun open(page: Overlay, session: UserSession) {
        overlay.value = page
        compose.setContent { HotWordsTheme { DesignScaleProvider { GiftsOverlays(overlay, session, onLogin = {}) } } }
    }

    /** Waits for [text], letting the main looper's clock run (the ad stand-in plays on it). */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitToast(text: String) = runCatching {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowToast.getTextOfLatestToast()?.contains(text) == true
        }
    }.getOrElse { throw AssertionError("toast '$text', last: " + ShadowToast.getTextOfLatestToast(), it) }

    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun ledgerShowsBalanceAndPagesOlderEntries() {
        val (session, user) = user(0)
        synchronized(server.server.state) { (1..25).forEach { server.server.state.addPoints(user, 10, "check_in:第${it}天") } }
        open(PointsLedgerOverlay, session)
        waitFor("第25天")
        compose.onNodeWithText("250").assertExists()
        scrollTo("加载更多")
        compose.onAllNodesWithText("第5天").assertCountEquals(0)
        compose.onNodeWithText("加载更多").performClick()
        compose.waitUntil(10_000) { runCatching { scrollTo("第1天") }.isSuccess }
        compose.onAllNodesWithText("加载更多").assertCountEquals(0)
    }

    @Test
    fun leaderboardsRankByBoardAndPeriod() {
        val (session, a) = user(0, "榜首甲")
        val (_, b) = user(0, "往日乙")
        val zone = ZoneId.of("Asia/Shanghai")
        val today = LocalDate.now(zone)
        // Another day of this year: yesterday, or tomorrow on the first of January.
        val other = listOf(today.minusDays(1), today.plusDays(1)).first { it.year == today.year }
        synchronized(server.server.state) {
            server.server.state.addPoints(a, 900_000, "check_in")
            server.server.state.addPoints(b, 800_000, "check_in")
            b.ledger[b.ledger.lastIndex] = b.ledger.last().copy(atMillis = other.atTime(12, 0).atZone(zone).toInstant().toEpochMilli())
            GiftsRoutes.withdrawals += GiftsRoutes.Withdrawal(server.server.state.newId(), a.id, "alipay", "x", 99_900, 999_000, System.currentTimeMillis())
        }
        open(LeaderboardOverlay, session)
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
        val (session, user) = user(0)
        open(BuyPointsOverlay, session)
        waitFor("600 搭币")
        scrollTo("¥98")
        compose.onNodeWithText("¥6").performClick()
        waitToast("订单未支付")
        val order = synchronized(server.server.state) { GiftsRoutes.orders.single { it.userId == user.id } }
        assertEquals("pending", order.status)
        // WeChat Pay is not open: no order is made.
        scrollTo("微信")
        compose.onNodeWithText("微信").performClick()
        scrollTo("¥30")
        compose.onNodeWithText("¥30").performClick()
        waitToast("尚未开通")
        assertEquals(1, synchronized(server.server.state) { GiftsRoutes.orders.count { it.userId == user.id } })

        compose.onNodeWithText("购买记录").performClick()
        waitFor("待支付")
        synchronized(server.server.state) { GiftsRoutes.markPaid(server.server.state, order) }
        compose.onNodeWithText("继续支付").performClick()
        waitToast("支付成功")
        waitFor("已到账")
        assertEquals(600, user.points)
    }

    @Test
    fun giftRedeemsWithTheAddressAndNeedsEnoughPoints() {
        val (session, user) = user(1000)
        open(PointsMallOverlay, session)
        waitFor("单词卡片套装")
        compose.onAllNodesWithText("兑换")[0].performClick()
        compose.onNode(hasText("收货人") and hasSetTextAction()).performTextInput("张三")
        compose.onNode(hasText("手机号") and hasSetTextAction()).performTextInput("13800001234")
        compose.onNode(hasText("详细地址") and hasSetTextAction()).performTextInput("北京市海淀区1号")
        compose.onNodeWithText("确认兑换").performClick()
        waitToast("剩余 200 搭币")
        val order = synchronized(server.server.state) { GiftsRoutes.giftOrders.last() }
        assertEquals("北京市海淀区1号", order.getJSONObject("shipping").getString("detail"))

        compose.onAllNodesWithText("兑换")[1].performClick()
        compose.onNode(hasText("收货人") and hasSetTextAction()).performTextInput("张三")
        compose.onNode(hasText("手机号") and hasSetTextAction()).performTextInput("13800001234")
        compose.onNode(hasText("详细地址") and hasSetTextAction()).performTextInput("北京市海淀区1号")
        compose.onNodeWithText("确认兑换").performClick()
        waitToast("搭币不足")
        assertEquals(200, user.points)
    }

    @Test
    fun withdrawalAfterTheAdShowsInHistoryAndNeedsEnoughPoints() {
        val (session, user) = user(1500)
        user.alipayAccount = "13800001234"
        user.alipayName = "张三"
        open(PointsWithdrawOverlay, session)
        waitFor("138****1234")
        scrollTo("看广告后提现")
        compose.onNodeWithText("¥1.00").performClick()
        compose.onNodeWithText("看广告后提现").performClick()
        waitFor("确认提现")
        compose.onAllNodesWithText("确认提现")[1].performClick()
        waitToast("提现成功")
        scrollTo("已到账")
        assertEquals(500, user.points)

        scrollTo("看广告后提现")
        compose.onAllNodesWithText("¥1.00")[0].performClick()
        compose.onNodeWithText("看广告后提现").performClick()
        waitFor("确认提现")
        compose.onAllNodesWithText("确认提现")[1].performClick()
        waitToast("搭币不足")
        assertEquals(500, user.points)
    }
}
