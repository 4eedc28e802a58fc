package com.vellerio.wordbuddy.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

private const val REPORT_INTERVAL_MS = 30_000L

private const val MAX_REPORT_MS = 90_000L

/**
 * Reports a screen's foreground time through [ForegroundReports] while this composable is in
 * composition and resumed. A null [token] reports nothing.
 *
 * A zero slice is sent on entering the resumed state, then the elapsed increment every
 * [REPORT_INTERVAL_MS] while resumed, plus a final increment on leaving. Each increment is capped
 * at [MAX_REPORT_MS]. The latest [onSample] is handed to each send.
 */
@Composable
fun ReportForegroundUsage(
    token: String?,
    onSample: (token: String, level: Int) -> Unit = { _, _ -> },
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Reading the lambda through State keeps the effect from restarting when the caller passes a
    // new onSample.
    val latestOnSample = rememberUpdatedState(onSample)
    LaunchedEffect(lifecycle, token) {
        if (token == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var lastMark = SystemClock.elapsedRealtime()
            ForegroundReports.send(token, 0, latestOnSample.value) // report a zero slice on entering
            // reportElapsed does not suspend, so the finally send still runs after cancellation.
            try {
                while (true) {
                    delay(REPORT_INTERVAL_MS)
                    lastMark = reportElapsed(lastMark, token, latestOnSample)
                }
            } finally {
                // Leaving the resumed state: report the final elapsed slice so the tail isn't lost.
                reportElapsed(lastMark, token, latestOnSample)
            }
        }
    }
}

/** Sends the milliseconds elapsed since [lastMark] for [token] and returns the new mark. */
private fun reportElapsed(
    lastMark: Long,
    token: String,
    onSample: State<(token: String, level: Int) -> Unit>,
): Long {
    val now = SystemClock.elapsedRealtime()
    // Capping also keeps toInt() in range, and a negative gap becomes 0. For example, a 200,000 ms
    // gap reports 90,000 and a 30,050 ms gap reports 30,050.
    val elapsedMs = (now - lastMark).coerceIn(0, MAX_REPORT_MS).toInt()
    // Only the entry send carries 0; empty slices are dropped.
    if (elapsedMs > 0) ForegroundReports.send(token, elapsedMs, onSample.value)
    return now
}
