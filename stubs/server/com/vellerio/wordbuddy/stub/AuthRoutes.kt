package com.vellerio.wordbuddy.stub

import org.json.JSONObject

/**
 * Sessions and the signed-in user's profile. Also plays Alipay's and WeChat's servers: an auth
 * code from their apps' stand-ins is "account.nonce", and each account becomes one user here.
 * Every login issues a new session and replaces the user's older one (StubState.issueToken).
 */
object AuthRoutes : StubRoutes {
    override fun install(server: StubServer) {
        server.route("GET", "/me") { call -> JSONObject().put("user", userJson(call.user)) }
        server.route("GET", "/auth/alipay/auth-info") { call ->
            val target = java.util.UUID.randomUUID().toString().replace("-", "")
            call.state.alipayTargets += target
            JSONObject().put(
                "authInfo",
                "apiname=com.alipay.account.auth&app_id=2021000000000001&biz_type=openservice" +
                    "&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=$target&auth_type=AUTHACCOUNT&sign_type=RSA2",
            )
        }
        server.route("POST", "/auth/alipay/login") { call ->
            val code = call.body.optString("authCode")
            val account = code.substringBefore('.')
            if (account.isBlank() || !call.state.alipayTargets.remove(code.substringAfter('.', ""))) {
                throw StubError(400, "支付宝授权码无效，请重新授权")
            }
            login(call.state, call.state.alipayUsers, account, "支付宝用户")
        }
        server.route("POST", "/auth/wechat/login") { call ->
            val openId = call.body.optString("code").substringBefore('.', "")
            if (openId.isBlank()) throw StubError(400, "微信授权码无效，请重新授权")
            login(call.state, call.state.wechatUsers, openId, "微信用户")
        }
    }

    /** Finds or makes the user of [account] and answers with a new session for it. */
    private fun login(state: StubState, accounts: MutableMap<String, Long>, account: String, name: String): JSONObject {
        val user = accounts[account]?.let { state.users.getValue(it) }
            ?: state.createUser(name + account.takeLast(4)).also { accounts[account] = it.id }
        return JSONObject().put("token", state.issueToken(user)).put("user", userJson(user))
    }

    fun userJson(user: StubUser): JSONObject = JSONObject()
        .put("id", user.id)
        .put("nickname", user.nickname)
        .put("phone", user.phone)
        .put("avatarUrl", user.avatarUrl)
        .put("points", user.points)
}
