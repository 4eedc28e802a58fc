/*
 * Renders one point-package card in a lazy list and builds its purchase action. The shared
 * buyingId state marks which package is being bought; this class only reads it, while the
 * remembered BuyPackageAction receives it along with the channel, readiness and balance states.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.app.Activity
import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.vellerio.wordbuddy.data.PointPackage
import com.vellerio.wordbuddy.data.WordBuddyApi

import kotlinx.coroutines.CoroutineScope

internal class BuyPointsPackageItem(
  private val packages: List<PointPackage>,
  private val authToken: String?,
  private val onLogin: () -> Unit,
  private val activity: Activity?,
  private val context: Context,
  private val scope: CoroutineScope,
  private val api: WordBuddyApi,
  private val onCreditsUpdated: (Int) -> Unit,
  private val buyingId: MutableState<String?>,
  private val payChannel: MutableState<String>,
  private val alipayReady: MutableState<Boolean>,
  private val wechatReady: MutableState<Boolean>,
  private val balance: MutableState<Int?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val pp = packages[index]
    // With buyingId = "p2", card p2 shows buying, and every card, p2 included, is disabled while
    // buyingId is non-null.
    val isBuying = buyingId.value == pp.id
    val enabled = buyingId.value == null
    // this@ is needed because invoke's scope parameter shadows the CoroutineScope field; the
    // action is rebuilt only when a listed key or the package changes.
    val onBuy = remember(authToken, onLogin, activity, context, this@BuyPointsPackageItem.scope, api, onCreditsUpdated, pp) {
      BuyPackageAction(
        pkg = pp,
        authToken = authToken,
        onLogin = onLogin,
        activity = activity,
        context = context,
        scope = this@BuyPointsPackageItem.scope,
        payChannelState = payChannel,
        alipayReadyState = alipayReady,
        wechatReadyState = wechatReady,
        buyingIdState = buyingId,
        api = api,
        onCreditsUpdated = onCreditsUpdated,
        balanceState = balance,
      )
    }

    PackageCard(pp, isBuying, enabled, onBuy)
  }
}
