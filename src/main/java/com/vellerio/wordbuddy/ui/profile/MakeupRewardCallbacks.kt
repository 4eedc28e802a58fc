/*
 * Connects reward-video events to the makeup check-in flow by keeping that flow's Compose state
 * and shared flag and passing them on. A reward and a close both call finishMakeupApi with the
 * same arguments. A failed show instead clears the busy flag and pending makeup date, then toasts
 * the reason.
 */
package com.vellerio.wordbuddy.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.CheckInResult
import java.time.LocalDate
import kotlin.jvm.internal.Ref

internal class MakeupRewardCallbackGroup(
    private val act: Activity,
    private val confirmStarted: Ref.BooleanRef,
    private val onMakeupCheckIn: (String, (CheckInResult) -> Unit) -> Unit,
    private val date: LocalDate,
    private val checkInBusy: MutableState<Boolean>,
    private val makeupDate: MutableState<LocalDate?>,
    private val context: Context,
    private val onLogin: () -> Unit,
    private val checkInSuccess: MutableState<CheckInResult.Success?>
) : RewardVideoController.Callbacks {
    override fun onShown() = Unit
    override fun onRewarded() {
        finishMakeupApi(
            confirmStarted,
            onMakeupCheckIn,
            date,
            act,
            checkInBusy,
            makeupDate,
            context,
            onLogin,
            checkInSuccess
        )
    }
    /**
     * Clearing makeupDate along with checkInBusy ends the pending makeup, so no check-in is
     * attempted for it.
     */
    override fun onFailed(reason: String) {
        checkInBusy.value = false
        makeupDate.value = null
        Toast.makeText(context, "广告播放失败：$reason", Toast.LENGTH_LONG).show()
    }
    /**
     * If the controller reports both a reward and a close, finishMakeupApi is called twice with
     * the same confirmStarted reference, which is the state shared by those calls.
     */
    override fun onClosed() {
        finishMakeupApi(
            confirmStarted,
            onMakeupCheckIn,
            date,
            act,
            checkInBusy,
            makeupDate,
            context,
            onLogin,
            checkInSuccess
        )
    }
}
