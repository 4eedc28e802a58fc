package com.vellerio.wordbuddy.ui.shorts

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

// Loads a favorite tile's preview from its cover image, with the video URL as the alternative source.
internal fun loadPreviewBitmap(clip: ShortClip): suspend CoroutineScope.() -> Bitmap? = {
    loadPreviewFrame(clip.coverUrl, clip.videoUrl)
}
