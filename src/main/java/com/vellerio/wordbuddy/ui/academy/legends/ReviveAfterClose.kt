/*
 * Finishes a revive once the reward video has closed: it waits up to five seconds for
 * verification, then calls reviveFinish with whatever verified flag the watch holds at that
 * moment.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.ads.RewardVideoController
import kotlinx.coroutines.withTimeoutOrNull

/** 视频关闭后最多等待 5 秒校验结果，随后按是否校验结算复活。 */
internal suspend fun reviveAfterClose(
    activity: Activity,
    runId: String,
    roundId: String,
    isGraduationExam: Boolean,
    runState: MutableState<CampusRun?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    watch: RewardVideoController.Watch,
) {
    // A timeout yields null, which is ignored; reviveFinish still runs, and verified stays false
    // if the check has not passed within 5000 ms.
    withTimeoutOrNull(5_000) { waitForVerification(watch) }
    reviveFinish(
        activity = activity,
        runId = runId,
        roundId = roundId,
        isGraduationExam = isGraduationExam,
        runState = runState,
        busyState = busyState,
        errorState = errorState,
        verified = watch.verified,
    )
}
