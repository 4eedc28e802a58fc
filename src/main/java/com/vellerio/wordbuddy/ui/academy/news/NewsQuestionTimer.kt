package com.vellerio.wordbuddy.ui.academy.news

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** 作答计时：剩余整秒数变小时更新 lit、响一声并报数，时间到记为没答。 */
internal suspend fun newsQuestionTimer(
    audio: AcademyNewsAudio,
    onAnswer: (Int?) -> Unit,
    remaining: MutableLongState,
    lit: MutableIntState,
) {
    while (true) {
        if (remaining.value <= 0L) break
        val mark = SystemClock.elapsedRealtime()
        val slice = minOf(remaining.value, 60L)
        delay(slice)
        // Subtract the measured elapsed time, not slice, because delay may run longer.
        remaining.value = (remaining.value - (SystemClock.elapsedRealtime() - mark)).coerceAtLeast(0L)

        // Rounds up: 1001ms left shows 2, and 1000ms shows 1.
        val nextSecond = ((remaining.value + 999L) / 1000L).toInt()
        if (nextSecond < lit.intValue) {
            lit.intValue = nextSecond
            // At zero there is no tick, but the count is still spoken.
            if (nextSecond > 0) audio.tick()
            audio.speakCount(nextSecond)
        }
    }
    onAnswer(null)
}
