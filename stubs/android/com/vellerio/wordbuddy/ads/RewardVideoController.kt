/*
 * Stand-in for the ad network's reward-video wrapper (no ads SDK can be had here). An ad is always
 * ready, and showing one plays a completed, verified watch through the callbacks on the main
 * thread: onShown, onRewarded, onClosed.
 */
package com.vellerio.wordbuddy.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object RewardVideoController {
    /** One showing of a video; [verified] turns true once the network confirms the reward. */
    class Watch {
        @Volatile var verified: Boolean = false
    }

    interface Callbacks {
        fun onShown()
        fun onRewarded()
        fun onFailed(reason: String)
        fun onClosed()
    }

    fun hasReadyAd(): Boolean = true

    /** Returns at once; the callbacks follow on the main thread, after the caller holds the watch. */
    fun show(activity: Activity, callbacks: Callbacks): Watch {
        val watch = Watch()
        Handler(Looper.getMainLooper()).post {
            callbacks.onShown()
            watch.verified = true
            callbacks.onRewarded()
            callbacks.onClosed()
        }
        return watch
    }
}
