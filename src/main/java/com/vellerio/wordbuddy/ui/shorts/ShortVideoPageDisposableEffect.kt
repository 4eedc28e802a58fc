/*
 * When the effect of an active short video page is disposed, reports how long the page was shown,
 * counting 12 seconds or more as completed.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ShortVideoPageDisposableEffect(
    private val active: Boolean,
    private val watchStartedAt: Long,
    private val onWatchState: State<(Long, Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        if (active) {
            // Clamped at zero. Example: 15000 ms elapsed is reported as completed=true, and 8000
            // ms as false.
            val watchMs = (System.currentTimeMillis() - watchStartedAt).coerceAtLeast(0L)
            onWatchState.value(watchMs, watchMs >= 12_000L)
        }
    }
}
