/*
 * Sends a new favorite flag for the held clip on the IO dispatcher, then brings the clip state in
 * line with the outcome.
 */
package com.vellerio.wordbuddy.ui.shorts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.setShortFavorite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleFavoriteClip(
    api: WordBuddyApi,
    token: String,
    next: Boolean,
    context: Context,
    current: MutableState<ShortClip>
) {
    val confirmed = runCatching {
        withContext(Dispatchers.IO) { api.setShortFavorite(next, current.value.id, token) }
    }.getOrNull()
    // A null result means the request threw, because runCatching turns any exception into null;
    // the flag is set to the opposite of next and a toast is shown.
    if (confirmed == null) {
        current.value = current.value.copy(favorite = !next)
        Toast.makeText(context, "收藏失败，请稍后重试", Toast.LENGTH_SHORT).show()
    } else if (confirmed != next) {
        current.value = current.value.copy(favorite = confirmed)
    }
}
