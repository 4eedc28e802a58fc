/*
 * Undoes a lifecycle-bound music setup when its Compose DisposableEffect is disposed.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class MusicDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val music: MediaPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it gets no further lifecycle events.
        lifecycle.removeObserver(observer)
        // The player may be null, and then only the observer is removed; a released player cannot
        // be used again.
        music?.release()
    }
}
