package com.vellerio.wordbuddy.stub

import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The profile page's endpoints: daily and make-up check-in with streaks, the reward-video claim,
 * the avatar, the account fields, password, phone, invite codes, the network region, and the
 * notebooks' export file. Also plays the SMS gateway: a code "sent" to a phone is kept in
 * [smsCodes] and printed.
 */
object ProfileRoutes : StubRoutes {
    const val MAKEUP_DAYS = 3L
    const val POINTS_PER_WATCH = 1_500
    const val DAILY_WATCHES = 20
    const val WATCH_COOLDOWN_SEC = 300
    const val INVITE_POINTS = 500
    const val EXPORT_FORMAT = "wordbuddy-notebooks"

    /** What the profile endpoints keep about one user. */
    private class Account {
        val checked = sortedSetOf<LocalDate>()
        var password: String? = null
        var inviterId: Long? = null
        var watchDay: LocalDate? = null
        var watchesToday = 0
        var lastWatchAt = 0L
        /** gender, region, signature, email, alipayAccount, alipayName, wechatAccount, shipping. */
        val fields = JSONObject()
        var networkRegion = ""
    }

    private val accounts = mutableMapOf<Long, Account>()
    private val claimedWatches = mutableSetOf<String>()
    private val avatars = mutableMapOf<String, ByteArray>()

    /** Codes the SMS gateway "sent": phone → code. */
    val smsCodes = mutableMapOf<String, String>()

    private fun acc(user: StubUser) = accounts.getOrPut(user.id) { Account() }

    /** One of the account's fields as the profile shows it (e.g. a bound payout account); "" when unset. */
    fun field(state: StubState, user: StubUser, key: String): String = profileJson(state, user).optString(key)

    /** The points a check-in earns on the [day]th day of a streak. */
    fun checkInReward(day: Int): Int = 100 * day.coerceIn(1, 7)

    override fun install(server: StubServer) {
        server.route("GET", "/me/check-in") { call -> JSONObject().put("checkIn", checkInJson(call.user)) }
        server.route("POST", "/me/check-in") { call -> checkIn(call, LocalDate.now(), null) }
        server.route("POST", "/me/check-in/makeup") { call ->
            val date = runCatching { LocalDate.parse(call.body.optString("date")) }.getOrNull()
            val today = LocalDate.now()
            if (date == null || !date.isBefore(today) || date.isBefore(today.minusDays(MAKEUP_DAYS))) {
                throw StubError(400, "只能补签最近 $MAKEUP_DAYS 天内的日子")
            }
            checkIn(call, date, date.toString())
        }
        server.route("GET", "/me/reward-video") { call -> JSONObject().put("rewardVideo", offer(call.user)) }
        server.route("POST", "/me/reward-video/claim") { call ->
            val user = call.user
            val a = acc(user)
            val watch = call.body.optJSONObject("watch")
            AdsRoutes.requireConfirmed(watch)
            val id = watch!!.getString("id")
            if (id in claimedWatches) throw StubError(409, "这次视频的搭币已经领过了")
            rollWatchDay(a)
            if (a.watchesToday >= DAILY_WATCHES) throw StubError(429, "今天的视频次数已用完")
            cooldownLeft(a).takeIf { it > 0 }?.let { throw StubError(429, "请 $it 秒后再来") }
            claimedWatches += id
            a.watchesToday++
            a.lastWatchAt = System.currentTimeMillis()
            call.state.addPoints(user, POINTS_PER_WATCH, "观看激励视频")
            JSONObject().put("pointsEarned", POINTS_PER_WATCH).put("rewardVideo", offer(user))
        }
        server.route("POST", "/me/avatar") { call ->
            val user = call.user
            val bytes = runCatching { Base64.getDecoder().decode(call.body.getString("imageBase64")) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) throw StubError(400, "图片无效")
            val name = "${user.id}-${call.state.newId()}.jpg"
            avatars[name] = bytes
            user.avatarUrl = "/avatars/$name"
            JSONObject().put("avatarUrl", user.avatarUrl)
        }
        server.route("GET", "/avatars/{name}") { call ->
            RawReply("image/jpeg", avatars[call.param("name")] ?: throw StubError(404, "头像不存在"))
        }
        server.route("GET", "/me/profile") { call -> JSONObject().put("user", profileJson(call.state, call.user)) }
        server.route("PATCH", "/me") { call ->
            val user = call.user
            val body = call.body
            if (body.has("nickname")) user.nickname = body.getString("nickname").trim().ifBlank { throw StubError(400, "昵称不能为空") }
            for (key in listOf("gender", "region", "signature", "email", "alipayAccount", "alipayName", "wechatAccount")) {
                if (body.has(key)) acc(user).fields.put(key, body.getString(key).trim())
            }
            body.optJSONObject("shipping")?.let { acc(user).fields.put("shipping", it) }
            // A cleared account unbinds it: it no longer signs in as this user.
            if (body.optString("alipayAccount", "-").isEmpty()) call.state.alipayUsers.values.remove(user.id)
            if (body.optString("wechatAccount", "-").isEmpty()) call.state.wechatUsers.values.remove(user.id)
            JSONObject().put("user", profileJson(call.state, user))
        }
        server.route("POST", "/me/password") { call ->
            val a = acc(call.user)
            if (call.body.optString("currentPassword") != (a.password ?: "")) throw StubError(400, "当前密码不正确")
            val new = call.body.optString("newPassword")
            if (new.length < 6) throw StubError(400, "新密码至少 6 位")
            a.password = new
            JSONObject()
        }
        server.route("POST", "/me/password/verify") { call ->
            val a = acc(call.user)
            if (a.password == null) throw StubError(400, "还没有设置登录密码")
            if (call.body.optString("password") != a.password) throw StubError(400, "密码不正确")
            JSONObject()
        }
        server.route("POST", "/me/phone/code") { call ->
            val user = call.user
            val phone = call.body.optString("phone").trim()
            if (!phone.matches(Regex("1\\d{10}"))) throw StubError(400, "请输入正确的手机号")
            if (phone == user.phone) throw StubError(400, "新手机号与当前手机号相同")
            if (call.state.users.values.any { it.phone == phone }) throw StubError(400, "该手机号已被其他账号使用")
            val code = (100000..999999).random().toString()
            smsCodes[phone] = code
            println("[stub sms] $phone 验证码 $code")
            JSONObject().put("message", "验证码已发送至 ${phone.take(3)}****${phone.takeLast(4)}")
        }
        server.route("POST", "/me/phone") { call ->
            val user = call.user
            val phone = call.body.optString("phone").trim()
            if (smsCodes[phone] == null || smsCodes[phone] != call.body.optString("code").trim()) throw StubError(400, "验证码不正确")
            smsCodes.remove(phone)
            user.phone = phone
            if (call.body.optString("logoutDevices") == "true") {
                call.state.sessions.entries.removeAll { it.value == user.id && it.key != call.token }
            }
            JSONObject().put("user", profileJson(call.state, user))
        }
        server.route("POST", "/me/alipay/bind") { call ->
            val code = call.body.optString("authCode")
            val account = code.substringBefore('.')
            if (account.isBlank() || !call.state.alipayTargets.remove(code.substringAfter('.', ""))) {
                throw StubError(400, "支付宝授权码无效，请重新授权")
            }
            bind(call, call.state.alipayUsers, account, "该支付宝已绑定其他账号")
        }
        server.route("POST", "/me/wechat/bind") { call ->
            val openId = call.body.optString("code").substringBefore('.', "")
            if (openId.isBlank()) throw StubError(400, "微信授权码无效，请重新授权")
            bind(call, call.state.wechatUsers, openId, "该微信已绑定其他账号")
        }
        server.route("GET", "/me/invite") { call ->
            val user = call.user
            JSONObject().put("inviteCode", inviteCode(user))
                .put("invitedCount", accounts.values.count { it.inviterId == user.id })
                .put("boundInviterName", acc(user).inviterId?.let { call.state.users[it]?.nickname } ?: "")
        }
        server.route("POST", "/me/invite/bind") { call ->
            val user = call.user
            val a = acc(user)
            val code = call.body.optString("code").trim().uppercase()
            val inviter = call.state.users.values.firstOrNull { inviteCode(it) == code } ?: throw StubError(404, "邀请码不存在")
            if (inviter.id == user.id) throw StubError(400, "不能绑定自己的邀请码")
            if (a.inviterId != null) throw StubError(400, "已经绑定过邀请人")
            a.inviterId = inviter.id
            call.state.addPoints(user, INVITE_POINTS, "绑定邀请码")
            call.state.addPoints(inviter, INVITE_POINTS, "邀请好友")
            JSONObject().put("message", "绑定成功，获得 $INVITE_POINTS 搭币").put("inviterName", inviter.nickname).put("totalPoints", user.points)
        }
        server.route("GET", "/me/network-region") { call ->
            // The server listens on 127.0.0.1 only, so every caller is on this machine.
            acc(call.user).networkRegion = "本机网络"
            JSONObject().put("region", acc(call.user).networkRegion)
        }
        server.route("GET", "/me/notebooks/export") { call ->
            val books = call.state.notebooks.of(call.user).filter { !it.locked }
            JSONObject().put("format", EXPORT_FORMAT).put("version", 1).put("notebooks", JSONArray(books.map { book ->
                JSONObject().put("name", book.name).put("words", JSONArray(book.words.map { w ->
                    JSONObject(w.toString()).apply { remove("id"); remove("notebookId") }
                }))
            }))
        }
        server.route("POST", "/me/notebooks/import") { call ->
            val user = call.user
            val nb = call.state.notebooks
            val books = call.body.optJSONArray("notebooks")
            if (call.body.optString("format") != EXPORT_FORMAT || books == null) throw StubError(400, "文件不是生词本导出文件")
            var added = 0
            for (i in 0 until books.length()) {
                val entry = books.getJSONObject(i)
                val name = entry.optString("name").trim()
                val book = nb.of(user).firstOrNull { !it.locked && it.name == name } ?: nb.create(user, name)
                val words = entry.optJSONArray("words") ?: JSONArray()
                // Each word goes on top, so adding the file's last word first keeps its order.
                for (j in words.length() - 1 downTo 0) {
                    val before = book.words.size
                    nb.addWord(book, words.getJSONObject(j))
                    if (book.words.size > before) added++
                }
            }
            JSONObject().put("notebooks", books.length()).put("added", added)
        }
    }

    /** Makes [account] the user's only one in [accounts] (signing in with it finds this user). */
    private fun bind(call: Call, accounts: MutableMap<String, Long>, account: String, taken: String): JSONObject {
        val user = call.user
        if (accounts[account].let { it != null && it != user.id }) throw StubError(400, taken)
        accounts.values.remove(user.id)
        accounts[account] = user.id
        return JSONObject().put("user", profileJson(call.state, user))
    }

    private fun checkIn(call: Call, date: LocalDate, makeupDate: String?): JSONObject {
        val user = call.user
        val a = acc(user)
        if (!a.checked.add(date)) return JSONObject().put("status", "already")
        val day = run(a.checked, date)
        call.state.addPoints(user, checkInReward(day), if (makeupDate == null) "每日签到" else "补签 $makeupDate")
        return JSONObject().put("status", "ok").put("pointsEarned", checkInReward(day))
            .put("streakDays", streak(a)).put("totalPoints", user.points)
            .put("makeupDate", makeupDate ?: "").put("streakAtDate", day)
    }

    /** The days checked in one after another up to [end]. */
    private fun run(days: Set<LocalDate>, end: LocalDate): Int {
        var n = 0
        while (end.minusDays(n.toLong()) in days) n++
        return n
    }

    /** The current streak: up to today, or up to yesterday while today is still open. */
    private fun streak(a: Account): Int = run(a.checked, LocalDate.now()).takeIf { it > 0 } ?: run(a.checked, LocalDate.now().minusDays(1))

    private fun checkInJson(user: StubUser): JSONObject {
        val a = acc(user)
        return JSONObject().put("totalPoints", user.points).put("streakDays", streak(a))
            .put("lastCheckInDate", a.checked.lastOrNull()?.toString() ?: "")
            .put("checkedDates", JSONArray(a.checked.map { it.toString() }))
    }

    private fun rollWatchDay(a: Account) {
        if (a.watchDay != LocalDate.now()) { a.watchDay = LocalDate.now(); a.watchesToday = 0 }
    }

    private fun cooldownLeft(a: Account): Int =
        (WATCH_COOLDOWN_SEC - (System.currentTimeMillis() - a.lastWatchAt) / 1000).toInt().coerceAtLeast(0)

    private fun offer(user: StubUser): JSONObject {
        val a = acc(user)
        rollWatchDay(a)
        return JSONObject().put("pointsPerWatch", POINTS_PER_WATCH).put("dailyLimit", DAILY_WATCHES)
            .put("usedToday", a.watchesToday).put("remaining", DAILY_WATCHES - a.watchesToday)
            .put("totalPoints", user.points).put("cooldownSec", WATCH_COOLDOWN_SEC)
            .put("cooldownRemainingSec", cooldownLeft(a))
    }

    fun inviteCode(user: StubUser): String = "WB" + user.id.toString(36).uppercase()

    private fun profileJson(state: StubState, user: StubUser): JSONObject {
        val a = acc(user)
        val json = AuthRoutes.userJson(user)
        // A user who signed in with Alipay or WeChat has that account bound from the start.
        state.alipayUsers.entries.firstOrNull { it.value == user.id }?.let { json.put("alipayAccount", it.key) }
        state.wechatUsers.entries.firstOrNull { it.value == user.id }?.let { json.put("wechatAccount", it.key) }
        a.fields.keys().forEach { if (json.optString(it).isEmpty()) json.put(it, a.fields.get(it)) }
        return json.put("hasPassword", a.password != null).put("networkRegion", a.networkRegion)
    }
}
