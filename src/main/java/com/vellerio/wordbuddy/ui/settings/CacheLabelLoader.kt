/*
 * Formats the bytes used by the media disk caches into the cache label text.
 */
package com.vellerio.wordbuddy.ui.settings

import android.content.Context

import com.vellerio.wordbuddy.media.MediaDiskCaches

internal class CacheLabelLoader(private val context: Context) {
    suspend operator fun invoke(): String =
        MediaDiskCaches.formatSize(MediaDiskCaches.usedBytes(context))
}
