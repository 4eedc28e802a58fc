package com.vellerio.wordbuddy.stub

import org.json.JSONObject

/** The ad network's server-side reward confirmations, as the ads stand-in sends them. */
object AdsRoutes : StubRoutes {
    /** Watch ids whose reward the ad network confirmed. */
    val confirmedWatches = mutableSetOf<String>()

    override fun install(server: StubServer) {
        server.route("POST", "/ads/reward-callback") { call ->
            confirmedWatches += call.body.getString("watchId")
            JSONObject()
        }
    }

    /** Refuses a reward whose watch the ad network has not confirmed yet. */
    fun requireConfirmed(watch: JSONObject?) {
        val id = watch?.optString("id").orEmpty()
        if (id !in confirmedWatches) throw StubError(409, "还没有收到这次视频的奖励确认")
    }
}
