/*
 * Reports watch time and completion for the clip held in current, reading its id when the call
 * runs; any exception is caught and dropped.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.reportShortWatch

internal suspend fun reportFavoriteClipWatch(
    api: WordBuddyApi,
    token: String,
    watchMs: Long,
    completed: Boolean,
    current: MutableState<ShortClip>
) {
    runCatching {
        api.reportShortWatch(current.value.id, watchMs, completed, token)
    }
}
