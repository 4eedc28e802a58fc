/*
 * Reports watch time and completion for a Video feed item's clip, reading the token from state at
 * call time.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.State

import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.reportShortWatch

internal suspend fun reportShortWatchFromState(
    api: WordBuddyApi,
    tokenState: State<String>,
    item: ShortFeedItem,
    watchMs: Long,
    completed: Boolean
) {
    // No runCatching here, so failures reach the caller.
    api.reportShortWatch((item as ShortFeedItem.Video).clip.id, watchMs, completed, tokenState.value)
}
