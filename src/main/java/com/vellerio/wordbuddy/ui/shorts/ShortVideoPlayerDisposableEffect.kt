/*
 * Cleans up when the player effect leaves composition: it detaches the lifecycle observer, then
 * releases the ExoPlayer.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class ShortVideoPlayerDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // A released ExoPlayer can't be used again, so a later page needs a new player instance.
        player.release()
    }
}
