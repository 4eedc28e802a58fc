package com.vellerio.wordbuddy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.ui.gifts.BuyPointsScreen
import com.vellerio.wordbuddy.ui.gifts.LeaderboardScreen
import com.vellerio.wordbuddy.ui.gifts.PointsLedgerScreen
import com.vellerio.wordbuddy.ui.gifts.PointsMallScreen
import com.vellerio.wordbuddy.ui.gifts.PointsWithdrawScreen
import com.vellerio.wordbuddy.ui.gifts.PurchaseHistoryScreen

/** The points pages: the mall, which the profile opens, and the pages the mall leads to. */
data object PointsMallOverlay : Overlay()
data object PointsLedgerOverlay : Overlay()
data object LeaderboardOverlay : Overlay()
data object BuyPointsOverlay : Overlay()
data object PurchaseHistoryOverlay : Overlay()
data object PointsWithdrawOverlay : Overlay()

/**
 * Draws the points page [overlay] holds, if it holds one; [showPointsMall] (the profile's 积分商城)
 * opens the mall. Back leads to the page each was opened from. [onPointsChanged] runs after points
 * were bought, spent or paid out.
 */
@Composable
internal fun GiftsOverlays(
    overlay: MutableState<Overlay>,
    showPointsMall: MutableState<Boolean>,
    session: UserSession,
    onLogin: () -> Unit,
    onPointsChanged: () -> Unit,
) {
    LaunchedEffect(showPointsMall.value) {
        if (showPointsMall.value) {
            showPointsMall.value = false
            overlay.value = PointsMallOverlay
        }
    }
    val token = session.token.ifBlank { null }
    val page = overlay.value
    val go = { to: Overlay -> { overlay.value = to } }
    val back = go(
        when (page) {
            PointsMallOverlay -> Overlay.None
            PurchaseHistoryOverlay -> BuyPointsOverlay
            else -> PointsMallOverlay
        },
    )
    val login = {
        overlay.value = Overlay.None
        onLogin()
    }
    when (page) {
        PointsMallOverlay -> PointsMallScreen(
            token, back, login, onPointsChanged,
            listOf(
                "搭币明细" to go(PointsLedgerOverlay), "排行榜" to go(LeaderboardOverlay),
                "购买搭币" to go(BuyPointsOverlay), "提现" to go(PointsWithdrawOverlay),
            ),
        )
        PointsLedgerOverlay -> PointsLedgerScreen(token, back, login)
        LeaderboardOverlay -> LeaderboardScreen(token, back, login)
        BuyPointsOverlay -> BuyPointsScreen(token, back, login, go(PurchaseHistoryOverlay), { onPointsChanged() })
        PurchaseHistoryOverlay -> PurchaseHistoryScreen(token, back, login, { onPointsChanged() })
        PointsWithdrawOverlay -> PointsWithdrawScreen(token, session.userId, back, login, onPointsChanged)
        else -> return
    }
    BackHandler(onBack = back)
}
