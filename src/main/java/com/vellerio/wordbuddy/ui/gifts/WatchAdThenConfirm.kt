/*
 * Waits briefly for a rewarded video to become ready, then shows it. The withdraw amount, token,
 * API, scope and dialog states are passed through unchanged to watchAdShowReady.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.WordBuddyApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

/** 轮询等待广告就绪（最多 25 次，每次 200ms），就绪后在主线程展示广告。 */
internal suspend fun watchAdThenConfirm(
    context: Context,
    activity: Activity,
    rewarded: Ref.BooleanRef,
    amountFen: Int,
    token: String,
    scope: CoroutineScope,
    api: WordBuddyApi,
    selectedFen: MutableState<Int?>,
    confirmOpen: MutableState<Boolean>,
) {
    // Counts the polls. The worst case is 25 × 200 ms = 5 s before giving up.
    var waited = 0
    while (!RewardVideoController.hasReadyAd() && waited < 25) {
        delay(200L)
        waited++
    }
    // Checked again because the loop may end on the cap. On failure the function shows a toast and
    // returns, leaving the dialog states untouched.
    if (!RewardVideoController.hasReadyAd()) {
        Toast.makeText(context, "广告暂未填充，请稍后再试", Toast.LENGTH_LONG).show()
        return
    }
    // The ad is shown on the UI thread, since this suspend function may resume off the main
    // thread.
    activity.runOnUiThread {
        watchAdShowReady(
            activity, rewarded, amountFen, token, context, scope, api, selectedFen, confirmOpen,
        )
    }
}
