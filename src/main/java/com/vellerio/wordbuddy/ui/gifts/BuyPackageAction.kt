/*
 * Bundles everything needed to buy one point package into a no-argument callable, so it can be
 * passed wherever a () -> Unit is expected, such as a click handler. Each invocation forwards the
 * stored package, token, callbacks, coroutine scope and MutableState holders unchanged to buy().
 */
package com.vellerio.wordbuddy.ui.gifts

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.PointPackage
import com.vellerio.wordbuddy.data.WordBuddyApi

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are shared references rather than copies, so any value buy() writes to
 * them is seen by every other holder of the same state.
 */
internal class BuyPackageAction(
    private val pkg: PointPackage,
    private val authToken: String?,
    private val onLogin: () -> Unit,
    private val activity: Activity?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val payChannelState: MutableState<String>,
    private val alipayReadyState: MutableState<Boolean>,
    private val wechatReadyState: MutableState<Boolean>,
    private val buyingIdState: MutableState<String?>,
    private val api: WordBuddyApi,
    private val onCreditsUpdated: (Int) -> Unit,
    private val balanceState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the several same-typed MutableState parameters from being swapped,
        // and every invocation passes the same stored values.
        buy(
            authToken = authToken,
            onLogin = onLogin,
            activity = activity,
            context = context,
            scope = scope,
            payChannelState = payChannelState,
            alipayReadyState = alipayReadyState,
            wechatReadyState = wechatReadyState,
            buyingIdState = buyingIdState,
            api = api,
            onCreditsUpdated = onCreditsUpdated,
            balanceState = balanceState,
            pkg = pkg
        )
    }
}
