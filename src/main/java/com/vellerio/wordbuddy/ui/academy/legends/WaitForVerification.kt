/*
 * Suspends while polling the watch's verified flag until it turns true.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.ads.RewardVideoController
import kotlinx.coroutines.delay

/** 每 250 毫秒轮询一次，直到观看通过校验。 */
internal suspend fun waitForVerification(watch: RewardVideoController.Watch) {
    // This loop never ends while verified stays false; reviveAfterClose limits it to five seconds.
    while (!watch.verified) delay(250)
}
