/*
 * Counts a timer down in ticks of at most 100 ms, updating milliseconds left and whole seconds
 * shown, then calls the latest answer callback with null at zero.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun countdownLoop(
    sharedDeadline: Long,
    sounds: CampusAnswerSounds,
    numeric: Boolean,
    hurry: Boolean,
    remaining: MutableLongState,
    seconds: MutableIntState,
    latestAnswer: State<(List<String>?) -> Unit>,
) {
    // A timer already at zero times out with no delay.
    if (remaining.longValue <= 0L) {
        latestAnswer.value(null)
        return
    }
    var started = SystemClock.elapsedRealtime()
    delay(minOf(remaining.longValue, 100L))
    while (true) {
        // A positive shared deadline is absolute; otherwise subtract the elapsed tick
        remaining.longValue = if (sharedDeadline > 0L) {
            (sharedDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        } else {
            (remaining.longValue - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0L)
        }
        // Rounds up: 1 to 1000 ms shows 1, 1001 ms shows 2.
        val displaySeconds = ((remaining.longValue + 999L) / 1_000L).toInt()
        // Ticks only when the shown second drops below its last value, never at zero, and only
        // without a shared deadline.
        if (displaySeconds >= 1 && displaySeconds < seconds.intValue && sharedDeadline == 0L) {
            sounds.countdown(displaySeconds, numeric, hurry)
        }
        seconds.intValue = displaySeconds
        if (remaining.longValue <= 0L) {
            latestAnswer.value(null)
            return
        }
        started = SystemClock.elapsedRealtime()
        delay(minOf(remaining.longValue, 100L))
    }
}
