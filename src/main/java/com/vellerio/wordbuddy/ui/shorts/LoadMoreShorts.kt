/*
 * Appends the next batch of short videos to the feed. It prefers clips fetched from the server and
 * reuses already known clips when the server returns none, and it resets loadingMore whatever the
 * outcome.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.WordBuddyApi

internal suspend fun loadMoreShorts(
    feed: MutableState<List<ShortFeedItem>>,
    clips: MutableState<List<ShortClip>>,
    api: WordBuddyApi,
    tokenState: State<String>,
    loadingMore: MutableState<Boolean>,
) {
    try {
        // Only Video items carry a clip, so this is null when the feed holds no video yet.
        val lastVideoId = (feed.value.lastOrNull { it is ShortFeedItem.Video } as? ShortFeedItem.Video)?.clip?.id
        val serverClips = loadMoreClips(api, tokenState, clips.value.map { it.id }, lastVideoId)
        // Fall back to the already known clips when the server returned nothing,
        // avoiding a clip right after itself.
        val freshClips = withoutConsecutiveDuplicate(
            lastVideoId,
            if (serverClips.isNotEmpty()) serverClips else clips.value,
        )
        if (freshClips.isEmpty()) return
        if (serverClips.isNotEmpty()) {
            clips.value = (clips.value + serverClips).distinctBy { it.id }
        }
        // Keys use the size before the append, so a size of 5 gives v-5-0-id, v-5-1-id, and
        // repeated clips still get unique keys.
        val suffix = feed.value.size
        feed.value = feed.value + freshClips.mapIndexed { i, clip ->
            ShortFeedItem.Video(clip, "v-$suffix-$i-${clip.id}")
        }
    } finally {
        loadingMore.value = false
    }
}
