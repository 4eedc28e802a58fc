/*
 * Accepts activity reports from callers without blocking and posts them to WordBuddyApi one at a
 * time from a single coroutine, which starts when the object is first used.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.reportActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * 串行化前台活动上报。
 *
 * 上报返回的新等级大于 0 时，通过 onLevelChanged 回调。
 *
 * 上报失败时直接忽略。
 */
internal object ForegroundReports {

    /**
     * Carries its own callback, so different callers can each receive the level for their token.
     */
    private data class Report(
        val token: String,
        val elapsed: Int,
        val onLevelChanged: (String, Int) -> Unit,
    )

    // 容量 8，满了丢最旧条
    private val reports: Channel<Report> = Channel(
        capacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        // scope 不会被 cancel；用 Main dispatcher，onLevelChanged 在主线程回调
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // One API client, created once and reused for every report.
            val api = WordBuddyApi()
            for (report in reports) {
                val level = runCatching {
                    api.reportActivity(report.token, report.elapsed)
                }.getOrNull()
                if (level != null && level > 0) {
                    report.onLevelChanged(report.token, level)
                }
            }
        }
    }

    /**
     * Never suspends: with DROP_OLDEST, trySend always succeeds, so a ninth waiting report evicts
     * the oldest unsent one.
     */
    fun send(token: String, elapsed: Int, onLevelChanged: (String, Int) -> Unit) {
        reports.trySend(Report(token, elapsed, onLevelChanged))
    }
}
