package com.vellerio.wordbuddy.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.CheckInResult
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/**
 * Same callbacks as MakeupRewardCallbackGroup. Keep the two classes in step when either one
 * changes.
 */
internal class MakeupRewardCallbacksAlt(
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
    // onClosed makes this same call, so one ad can reach finishMakeupApi twice.
    finishMakeupApi(confirmStarted, onMakeupCheckIn, date, act, checkInBusy, makeupDate, context, onLogin, checkInSuccess)
  }
  override fun onFailed(reason: String) {
    // Failure resets the busy flag and the pending date together, leaving nothing half-started.
    checkInBusy.value = false
    makeupDate.value = null
    Toast.makeText(context, "广告播放失败：$reason", Toast.LENGTH_LONG).show()
  }
  override fun onClosed() {
    finishMakeupApi(confirmStarted, onMakeupCheckIn, date, act, checkInBusy, makeupDate, context, onLogin, checkInSuccess)
  }
}
