package com.vellerio.wordbuddy.stub

import org.json.JSONObject

/**
 * Stands in for Douyin and Kuaishou behind the toolbox: the server resolves a share link to its
 * video's title and file, here from a small table of shared videos of its own, each serving the
 * shorts' placeholder clip (ShortsRoutes).
 */
object ToolsRoutes : StubRoutes {
    /** Share link (without a trailing slash) to the video's title. */
    val SHARED = mapOf(
        "https://v.douyin.com/iRNBho6u" to "清晨的海边",
        "https://v.douyin.com/iRN7kT2a" to "三分钟学会打领结",
        "https://v.kuaishou.com/5xQ9Lm" to "家常红烧肉",
        "https://v.kuaishou.com/7Hd2Kp" to "猫咪第一次见雪",
    )

    override fun install(server: StubServer) {
        server.route("POST", "/tools/short-video/resolve") { call ->
            call.user
            val title = SHARED[call.body.optString("url").trimEnd('/')] ?: throw StubError(404, "无法解析这个分享链接")
            JSONObject().put("title", title).put("videoUrl", "http://${call.headers["host"]}/media/shorts/clip.mp4")
        }
    }
}
