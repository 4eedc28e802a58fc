/*
 * Counts seconds down once per second, ticking on each value still above zero, then passes null
 * through the current latestGift callback.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun campusPromotionCountdown(
    sounds: CampusAnswerSounds,
    seconds: MutableIntState,
    latestGift: State<(CampusPromotionGift?) -> Unit>,
) {
    if (seconds.intValue <= 0) {
        latestGift.value(null)
        return
    }
    delay(1_000)
    while (true) {
        // Starting from 3, it reaches 0 after three seconds, having ticked at 2 and at 1.
        seconds.intValue -= 1
        if (seconds.intValue > 0) sounds.goalTick()
        if (seconds.intValue <= 0) break
        delay(1_000)
    }
    latestGift.value(null)
}
