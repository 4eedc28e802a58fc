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

    fun newId(): Long = ++nextId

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
