package com.vellerio.wordbuddy.media

import android.content.Context
import java.io.File
import java.util.Locale

/** The app's media kept on disk for reuse (pictures, audio, video): everything under its cache folder. */
object MediaDiskCaches {
    fun usedBytes(context: Context): Long =
        context.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** 0 B, 512 B, 1.5 KB, 12.3 MB, 1.02 GB. */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, if (value >= 100) "%.0f %s" else if (value >= 10) "%.1f %s" else "%.2f %s", value, units[unit])
    }

    fun clearAll(context: Context) {
        context.cacheDir.listFiles()?.forEach(File::deleteRecursively)
    }
}
