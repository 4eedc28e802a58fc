/*
 * Waits briefly for a reward ad to load, then shows it on the UI thread for a makeup check-in,
 * with MakeupRewardCallbackGroup handling the outcome. If no ad arrives in time, it clears the
 * busy flag and pending makeup date and toasts instead.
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
import kotlinx.coroutines.delay

internal suspend fun waitForMakeupRewardAndShow(
  context: Context,
  act: Activity,
  makeupDate: MutableState<LocalDate?>,
  checkInBusy: MutableState<Boolean>,
  confirmStarted: Ref.BooleanRef,
  onMakeupCheckIn: (String, (CheckInResult) -> Unit) -> Unit,
  date: LocalDate,
  onLogin: () -> Unit,
  checkInSuccess: MutableState<CheckInResult.Success?>
) {
  // Poll for a loaded ad for up to 25 * 200 ms.
  var waited = 0
  while (!RewardVideoController.hasReadyAd() && waited < 25) {
    delay(200)
    waited++
  }
  // The check repeats after the loop because the loop also ends once waited reaches 25, that is,
  // after 25 delays of 200 ms, about 5 s.
  if (!RewardVideoController.hasReadyAd()) {
    checkInBusy.value = false
    makeupDate.value = null
    Toast.makeText(context, "广告暂未填充，请稍后再试", Toast.LENGTH_LONG).show()
    return
  }
  // The callback group gets the same state objects this function received, so its resets act on
  // the caller's Compose state.
  act.runOnUiThread {
    RewardVideoController.show(
      act,
      MakeupRewardCallbackGroup(act, confirmStarted, onMakeupCheckIn, date, checkInBusy, makeupDate, context, onLogin, checkInSuccess)
    )
  }
}
