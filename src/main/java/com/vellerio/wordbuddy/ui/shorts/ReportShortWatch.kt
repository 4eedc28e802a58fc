package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.WordBuddyApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reportShortWatch(
    api: WordBuddyApi,
    tokenState: State<String>,
    item: ShortFeedItem,
    watchMs: Long,
    completed: Boolean,
) {
    // Reporting is best-effort; failures are swallowed.
    runCatching {
        withContext(Dispatchers.IO) {
            // Only Video items are reported; any other feed item returns without a network call.
            if (item !is ShortFeedItem.Video) return@withContext
            // The linked id joins phrase event and clip: event "e1" and clip "c7" give
            // "e1:short:c7".
            api.recordShortWatchEvent(
                bearerToken = tokenState.value,
                request = ShortWatchEventRequest(
                    clipId = item.clip.id,
                    linkedWordPhraseStudyEventId = "${item.clip.dailyPhraseEventId}:short:${item.clip.id}",
                    watchMs = watchMs,
                    completed = completed,
                ),
            )
        }
    }
}
