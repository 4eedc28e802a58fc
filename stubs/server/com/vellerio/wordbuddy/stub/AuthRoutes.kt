package com.vellerio.wordbuddy.stub

import org.json.JSONObject

/** Sessions and the signed-in user's profile. */
object AuthRoutes : StubRoutes {
    override fun install(server: StubServer) {
        server.route("GET", "/me") { call -> JSONObject().put("user", userJson(call.user)) }
    }

    fun userJson(user: StubUser): JSONObject = JSONObject()
        .put("id", user.id)
        .put("nickname", user.nickname)
        .put("phone", user.phone)
        .put("avatarUrl", user.avatarUrl)
        .put("points", user.points)
}
