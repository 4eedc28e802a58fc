package com.vellerio.wordbuddy.stub

/** A user of the stub server. */
class StubUser(val id: Long, var nickname: String, var phone: String) {
    var avatarUrl: String = ""
    var points: Int = 0
    /** Every earning and spending, newest last: (reason, delta, epoch millis). */
    val ledger = mutableListOf<LedgerLine>()
}

data class LedgerLine(val id: Long, val reason: String, val delta: Int, val atMillis: Long)

/** The server's whole state; handlers run one at a time under its lock. */
class StubState {
    private var nextId = 1000L
    val users = mutableMapOf<Long, StubUser>()
    /** token → user id, for sessions still valid. */
    val sessions = mutableMapOf<String, Long>()
    /** token → message, for sessions replaced by a later login elsewhere. */
    val replaced = mutableMapOf<String, String>()
    /** Every notebook and its words (ListRoutes). */
    val notebooks = StubNotebooks(this)
    /** Alipay user id / WeChat openid → user id, for users who signed in with them. */
    val alipayUsers = mutableMapOf<String, Long>()
    val wechatUsers = mutableMapOf<String, Long>()
    /** Alipay authorisations handed out (target_id) and not yet used for a login. */
    val alipayTargets = mutableSetOf<String>()

    fun newId(): Long = ++nextId

    fun createUser(nickname: String, phone: String = ""): StubUser {
        val user = StubUser(newId(), nickname, phone)
        users[user.id] = user
        return user
    }

    /**
     * Issues a new session token for [user]. Any older session of the user is replaced: calls
     * with it are refused with a message saying the account signed in elsewhere.
     */
    fun issueToken(user: StubUser): String {
        sessions.entries.filter { it.value == user.id }.forEach {
            replaced[it.key] = "你的账号已在其他设备登录"
        }
        sessions.values.removeAll { it == user.id }
        val token = java.util.UUID.randomUUID().toString()
        sessions[token] = user.id
        return token
    }

    fun userFor(token: String?): StubUser {
        if (token == null) throw StubError(401, "请先登录")
        replaced[token]?.let { throw StubError(401, it) }
        val id = sessions[token] ?: throw StubError(401, "登录已失效，请重新登录")
        return users.getValue(id)
    }

    /** Adds [delta] points (negative to spend) and writes it to the ledger. */
    fun addPoints(user: StubUser, delta: Int, reason: String) {
        if (delta < 0 && user.points + delta < 0) throw StubError(400, "搭币不足")
        user.points += delta
        user.ledger += LedgerLine(newId(), reason, delta, System.currentTimeMillis())
    }
}
