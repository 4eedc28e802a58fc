package com.vellerio.wordbuddy.ui.shorts

/** One page of the shorts feed: a clip, or a draw ad between two loaded batches. */
sealed class ShortFeedItem {
    /** [key] is unique in the feed even when a clip comes round again. */
    data class Video(val clip: ShortClip, val key: String) : ShortFeedItem()

    data class Ad(val adKey: String) : ShortFeedItem()
}
