/*
 * Stand-in for the ad SDK's draw (in-feed video) ads, which can't be had here. The shorts feed
 * tells it which ad page is on screen; it only keeps that set, as the SDK would to start and stop
 * an ad's playback.
 */
package com.vellerio.wordbuddy.ads

object DrawFeedController {
    /** The ad pages now on screen, by their feed key. */
    val activePages = mutableSetOf<String>()

    fun setPageActive(adKey: String, active: Boolean) {
        if (active) activePages += adKey else activePages -= adKey
    }
}
