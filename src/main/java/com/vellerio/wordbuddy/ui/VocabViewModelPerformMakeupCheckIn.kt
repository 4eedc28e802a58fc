/*
 * Requests a makeup check-in, retrying while the server answers Pending; on Success or
 * AlreadyCheckedIn it refreshes the local check-in store and state from the server, then hands the
 * final result to onResult.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.CheckInResult
import com.vellerio.wordbuddy.data.fetchCheckIn
import com.vellerio.wordbuddy.data.makeupCheckIn
import kotlinx.coroutines.delay

suspend fun VocabViewModel.performMakeupCheckIn(
    token: String,
    date: String,
    onResult: (CheckInResult) -> Unit,
) {
    var last: CheckInResult = CheckInResult.Pending
    var failureMessage = "补签失败，请稍后重试"
    // 结果为 Pending 时最多尝试 10 次，每次间隔 800ms
    for (attempt in 0 until 10) {
        // An exception becomes Failed, which ends the loop.
        last = runCatching {
            api.makeupCheckIn(token, date)
        }.getOrElse { e ->
            failureMessage = e.message ?: failureMessage
            CheckInResult.Failed(failureMessage)
        }
        if (last !is CheckInResult.Pending) {
            break
        }
        // No delay after the tenth try, so waits total at most 9 × 800ms = 7.2s.
        if (attempt < 9) {
            delay(800L)
        }
    }
    if (last is CheckInResult.Pending) {
        last = CheckInResult.Failed("需看完广告才能补签")
    }
    if (last is CheckInResult.Success || last is CheckInResult.AlreadyCheckedIn) {
        // A failed refresh is ignored; onResult still runs.
        runCatching { api.fetchCheckIn(token) }
            .onSuccess { remote ->
                checkInStore.applyRemoteRaw(
                    remote.totalPoints,
                    remote.streakDays,
                    remote.lastCheckInDate,
                )
                _checkIn.value = remote
            }
    }
    onResult(last)
}
