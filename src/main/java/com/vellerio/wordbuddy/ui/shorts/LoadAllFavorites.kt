package com.vellerio.wordbuddy.ui.shorts

import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchShortFavorites
import kotlinx.coroutines.CoroutineScope

// Fetches favorites page by page (60 per page, at most 20 pages) until a page comes back short.
internal fun loadAllFavorites(api: WordBuddyApi, token: String): suspend CoroutineScope.() -> List<ShortClip> = {
    val loaded = ArrayList<ShortClip>()
    for (page in 1..20) {
        val batch = api.fetchShortFavorites(page, 60, token)
        loaded.addAll(batch)
        // A short page means nothing remains; full pages every time stop at 1,200 clips.
        if (batch.size < 60) break
    }
    loaded
}
