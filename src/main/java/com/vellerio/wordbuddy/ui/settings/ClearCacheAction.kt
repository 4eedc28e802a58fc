/*
 * Clears all media disk caches off the main thread. It then resets the busy flag and closes the
 * confirmation dialog, refreshes the displayed cache size and shows a short toast.
 */
package com.vellerio.wordbuddy.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.media.MediaDiskCaches

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCacheAction(
    private val context: Context,
    private val cacheBusy: MutableState<Boolean>,
    private val showClearCacheConfirm: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val cacheLabel: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Deletion runs on the IO dispatcher. The state updates below run back in the caller's
        // context only after clearing finishes.
        withContext(Dispatchers.IO) {
            MediaDiskCaches.clearAll(context)
        }
        cacheBusy.value = false
        showClearCacheConfirm.value = false
        refreshCacheSize(scope, context, cacheLabel)
        Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
    }
}
