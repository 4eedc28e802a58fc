/*
 * Sends a new favorite flag for a feed item's clip on the IO dispatcher, then updates both the
 * clip list and the feed through updateShortClipFavorite.
 */
package com.vellerio.wordbuddy.ui.shorts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.setShortFavorite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleShortFavorite(
    item: ShortFeedItem,
    next: Boolean,
    context: Context,
    api: WordBuddyApi,
    token: String,
    clips: MutableState<List<ShortClip>>,
    feed: MutableState<List<ShortFeedItem>>
) {
    val confirmed = kotlin.runCatching {
        withContext(Dispatchers.IO) {
            // The item must be a ShortFeedItem.Video, since the clip id comes from that subtype.
            api.setShortFavorite(next, (item as ShortFeedItem.Video).clip.id, token)
        }
    }.getOrNull()
    // Null means the call inside runCatching threw. Both lists get the flag opposite to next, and
    // a toast asks the user to retry.
    if (confirmed == null) {
        updateShortClipFavorite(clips, feed, (item as ShortFeedItem.Video).clip.id, !next)
        Toast.makeText(context, "收藏失败，请稍后重试", Toast.LENGTH_SHORT).show()
    } else if (confirmed != next) {
        updateShortClipFavorite(clips, feed, (item as ShortFeedItem.Video).clip.id, confirmed)
    }
}
