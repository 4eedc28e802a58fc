/*
 * Stand-in for the rewarded-video ad SDK, which can't be had here. It always has an ad ready and
 * plays a completed watch: onShown, then after PLAY_MS the ad network's server-side reward
 * confirmation goes to the app's server (the stub server's /ads/reward-callback), the watch is
 * marked verified and onRewarded runs, then onClosed.
 */
package com.vellerio.wordbuddy.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.vellerio.wordbuddy.data.WordBuddyApi
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

object RewardVideoController {
    /** How long the stand-in's video plays. */
    const val PLAY_MS = 300L

    /** One showing of an ad; [verified] turns true once the reward is confirmed. */
    class Watch(val id: String) {
        @Volatile var verified: Boolean = false
    }

    interface Callbacks {
        fun onShown()
        fun onRewarded()
        fun onFailed(reason: String)
        fun onClosed()
    }

    fun hasReadyAd(): Boolean = true

    fun show(activity: Activity, callbacks: Callbacks): Watch {
        val watch = Watch(UUID.randomUUID().toString())
        val main = Handler(Looper.getMainLooper())
        main.post { callbacks.onShown() }
        main.postDelayed({
            thread {
                runCatching {
                    WordBuddyApi().request("POST", "/ads/reward-callback", null, JSONObject().put("watchId", watch.id))
                }
                watch.verified = true
                main.post {
                    callbacks.onRewarded()
                    callbacks.onClosed()
                }
            }
        }, PLAY_MS)
        return watch
    }
}
