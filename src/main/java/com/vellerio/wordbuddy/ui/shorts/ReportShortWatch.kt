/*
 * Reports how long a short was watched and whether it was finished, running the call on the IO
 * dispatcher and ignoring items that are not videos.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.reportShortWatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportShortWatch(
    api: WordBuddyApi,
    tokenState: State<String>,
    item: ShortFeedItem,
    watchMs: Long,
    completed: Boolean,
) {
    // Reporting is best-effort; failures are swallowed.
    runCatching {
        withContext(Dispatchers.IO) {
            // Only Video items have a clip id to report.
            if (item !is ShortFeedItem.Video) return@withContext
            api.reportShortWatch(item.clip.id, watchMs, completed, tokenState.value)
        }
    }
}
