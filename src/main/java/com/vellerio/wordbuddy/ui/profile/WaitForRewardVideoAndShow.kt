/*
 * Runs the same bounded wait as the makeup flow, but for the plain reward video. Once an ad is
 * ready, it hands off to showAd on the UI thread with the rewarded flag and claim callback.
 * Otherwise it only resets rewardVideoBusy and toasts.
 */
package com.vellerio.wordbuddy.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.RewardVideoClaim
import kotlin.Result
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun waitForRewardVideoAndShow(
    context: Context,
    act: Activity,
    rewardVideoBusy: MutableState<Boolean>,
    rewarded: Ref.BooleanRef,
    onClaimRewardVideo: (RewardVideoController.Watch, Boolean, (Result<RewardVideoClaim>) -> Unit) -> Unit
) {
    // Poll for a loaded ad for up to 25 * 200 ms.
    var waited = 0
    // The loop runs at most 25 delays of 200 ms, capping the wait near 5 s; the ready check below
    // decides the outcome.
    while (!RewardVideoController.hasReadyAd() && waited < 25) {
        delay(200)
        waited++
    }
    // Only rewardVideoBusy is reset here, since this flow has no pending date to clear.
    if (!RewardVideoController.hasReadyAd()) {
        rewardVideoBusy.value = false
        Toast.makeText(context, "广告暂未填充，请稍后再试", Toast.LENGTH_LONG).show()
        return
    }
    act.runOnUiThread {
        showAd(act, rewarded, onClaimRewardVideo, rewardVideoBusy, context)
    }
}
