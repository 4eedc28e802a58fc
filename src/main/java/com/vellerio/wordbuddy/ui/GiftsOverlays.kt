package com.vellerio.wordbuddy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.ui.gifts.BuyPointsScreen
import com.vellerio.wordbuddy.ui.gifts.LeaderboardScreen
import com.vellerio.wordbuddy.ui.gifts.PointsLedgerScreen
import com.vellerio.wordbuddy.ui.gifts.PointsMallScreen
import com.vellerio.wordbuddy.ui.gifts.PointsWithdrawScreen
import com.vellerio.wordbuddy.ui.gifts.PurchaseHistoryScreen

/** The points pages, each opened from the profile. */
data object PointsLedgerOverlay : Overlay()
data object LeaderboardOverlay : Overlay()
data object BuyPointsOverlay : Overlay()
data object PurchaseHistoryOverlay : Overlay()
data object PointsMallOverlay : Overlay()
data object PointsWithdrawOverlay : Overlay()

/**
 * Draws the points page [overlay] holds, if it holds one. Back returns to the tabs, or from the
 * purchase history to the store. [onPointsChanged] runs after points were bought, spent or paid out.
 */
@Composable
internal fun GiftsOverlays(
    overlay: MutableState<Overlay>,
    session: UserSession,
    onLogin: () -> Unit,
    onPointsChanged: () -> Unit = {},
) {
    val token = session.token.ifBlank { null }
    val close = { overlay.value = Overlay.None }
    val login = {
        overlay.value = Overlay.None
        onLogin()
    }
    val back = if (overlay.value == PurchaseHistoryOverlay) ({ overlay.value = BuyPointsOverlay }) else close
    when (overlay.value) {
        PointsLedgerOverlay -> PointsLedgerScreen(token, close, login)
        LeaderboardOverlay -> LeaderboardScreen(token, close, login)
        BuyPointsOverlay -> BuyPointsScreen(token, close, login, { overlay.value = PurchaseHistoryOverlay }, { onPointsChanged() })
        PurchaseHistoryOverlay -> PurchaseHistoryScreen(token, back, login, { onPointsChanged() })
        PointsMallOverlay -> PointsMallScreen(token, close, login, onPointsChanged)
        PointsWithdrawOverlay -> PointsWithdrawScreen(token, session.userId, close, login, onPointsChanged)
        else -> return
    }
    BackHandler(onBack = back)
}
