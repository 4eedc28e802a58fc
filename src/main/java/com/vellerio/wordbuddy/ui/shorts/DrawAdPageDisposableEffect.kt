/*
 * Marks the ad page stored under adKey inactive in DrawFeedController when its Compose effect is
 * disposed.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.runtime.DisposableEffectResult

import com.vellerio.wordbuddy.ads.DrawFeedController

internal class DrawAdPageDisposableEffect(private val adKey: String) : DisposableEffectResult {
    override fun dispose() {
        DrawFeedController.setPageActive(adKey, false)
    }
}
