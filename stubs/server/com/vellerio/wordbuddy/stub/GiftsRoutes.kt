/*
 * Serves the points store, the points ledger, leaderboards, the gift mall and withdrawals from
 * lists held in this object, while balances and ledger lines live on the users in StubState and
 * change only through addPoints. A point order is created pending, and only markPaid turns it paid
 * and credits its points; no route here calls markPaid. A withdrawal first needs
 * /me/withdrawals/ad-unlock, which records the user once AdsRoutes confirms the watch, and each
 * withdrawal uses up that unlock. WeChat withdrawals stay wait_user_confirm until
 * /wechat/transfer-confirm marks them success. Leaderboards sum positive ledger deltas, or the fen
 * of successful withdrawals, between the period's day bounds in the Asia/Shanghai zone.
 */
package com.vellerio.wordbuddy.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Points: the store's packages and orders (never paid here: billing is not rebuilt), the ledger,
 * the leaderboards computed from the ledger and the withdrawals, the gift mall and withdrawals.
 */
object GiftsRoutes : StubRoutes {
    private val ZONE = ZoneId.of("Asia/Shanghai")
    const val LEDGER_PAGE = 20
    private const val ORDER_MINUTES = 30L

    class Pkg(val id: String, val title: String, val subtitle: String, val priceFen: Int, val points: Int, val badge: String? = null)
    class Gift(val id: Long, val name: String, val pointsCost: Int, var stock: Int, val category: String)
    class Order(val id: Long, val userId: Long, val pkg: Pkg, val channel: String, val createdAt: Long) {
        var status = "pending"
        var paidAt: Long? = null
    }
    class Withdrawal(val id: Long, val userId: Long, val channel: String, val account: String, val amountFen: Int, val points: Int, val createdAt: Long) {
        var status = "success"
    }

    val packages = listOf(
        Pkg("p6", "600 搭币", "入门档", 600, 600), Pkg("p30", "3000 搭币", "多送 300 搭币", 3000, 3300, "热门"),
        Pkg("p98", "9800 搭币", "多送 1200 搭币", 9800, 11000, "超值"),
    )
    val gifts = listOf(Gift(1, "单词卡片套装", 800, 20, "文具"), Gift(2, "定制笔记本", 1500, 10, "文具"), Gift(3, "保温杯", 3000, 5, "生活"), Gift(4, "蓝牙耳机", 12000, 2, "数码"))
    /** amount in fen → points it costs. */
    val tiers = listOf(30 to 300, 100 to 1000, 500 to 5000, 1000 to 10000)
    val orders = mutableListOf<Order>()
    val giftOrders = mutableListOf<JSONObject>()
    val withdrawals = mutableListOf<Withdrawal>()
    /** Users with one withdrawal unlocked by a watched ad. */
    private val unlocked = mutableSetOf<Long>()

    private fun iso(millis: Long?) = millis?.let { Instant.ofEpochMilli(it).toString() }
    private fun yuan(fen: Int) = String.format("%.2f", fen / 100.0)

    private fun orderJson(o: Order) = JSONObject().put("id", o.id).put("packageId", o.pkg.id).put("outTradeNo", "WB${o.id}")
        .put("points", o.pkg.points).put("amountFen", o.pkg.priceFen).put("amountYuan", yuan(o.pkg.priceFen))
        .put("status", o.status).put("statusLabel", if (o.status == "paid") "已到账" else "待支付").put("payChannel", o.channel)
        .put("grantKind", "points").put("createdAt", iso(o.createdAt)).put("paidAt", iso(o.paidAt))
        .put("expiresAt", iso(o.createdAt + ORDER_MINUTES * 60_000))

    /** The pay request for [o]: Alipay's order string while it is unpaid. */
    private fun purchaseJson(o: Order) = JSONObject().put("orderId", o.id).put("channel", o.channel).put("sandbox", false)
        .put("points", o.pkg.points).put("amountFen", o.pkg.priceFen)
        .put("orderInfo", if (o.status == "pending") "out_trade_no=WB${o.id}&total_amount=${yuan(o.pkg.priceFen)}&subject=${o.pkg.title}" else null)

    private fun withdrawalJson(w: Withdrawal) = JSONObject().put("id", w.id).put("channel", w.channel).put("account", w.account)
        .put("amountFen", w.amountFen).put("points", w.points).put("status", w.status)
        .put("statusLabel", if (w.status == "success") "已到账" else "待确认收款").put("createdAt", iso(w.createdAt))
        .put("wechatConfirm", if (w.status == "wait_user_confirm") JSONObject().put("mchId", "1900000109").put("appId", "wx7d1c4b9e2a6f3805").put("packageInfo", "transfer-${w.id}") else null)

    private fun order(call: Call): Order =
        orders.firstOrNull { it.id == call.param("id").toLongOrNull() && it.userId == call.user.id } ?: throw StubError(404, "订单不存在")

    /** Marks [o] paid and credits its points, as the pay channel's notice would; only tests call it. */
    fun markPaid(state: StubState, o: Order) {
        o.status = "paid"
        o.paidAt = System.currentTimeMillis()
        state.addPoints(state.users.getValue(o.userId), o.pkg.points, "购买搭币:${o.pkg.title}")
    }

    /** The first and the day after the last day of [period] ("day", "month", "year") today. */
    fun periodBounds(period: String, today: LocalDate = LocalDate.now(ZONE)): Pair<LocalDate, LocalDate> = when (period) {
        "day" -> today to today.plusDays(1)
        "month" -> today.withDayOfMonth(1).let { it to it.plusMonths(1) }
        "year" -> today.withDayOfYear(1).let { it to it.plusYears(1) }
        else -> throw StubError(400, "未知的时段 $period")
    }

    private fun masked(phone: String) = if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else "—"

    override fun install(server: StubServer) {
        server.route("GET", "/points/packages") { call ->
            call.user
            JSONObject().put("aiImagePointsCost", 10).put("sandbox", false).put("alipayReady", true).put("wechatReady", false)
                .put("items", JSONArray(packages.map {
                    JSONObject().put("id", it.id).put("title", it.title).put("subtitle", it.subtitle)
                        .put("priceFen", it.priceFen).put("points", it.points).put("badge", it.badge)
                }))
        }
        server.route("POST", "/me/point-orders") { call ->
            val user = call.user
            val pkg = packages.firstOrNull { it.id == call.body.optString("packageId") } ?: throw StubError(404, "档位不存在")
            val channel = call.body.optString("paymentChannel")
            if (channel != "alipay") throw StubError(400, "该支付方式尚未开通")
            purchaseJson(Order(call.state.newId(), user.id, pkg, channel, System.currentTimeMillis()).also { orders += it })
        }
        server.route("GET", "/me/point-orders") { call ->
            JSONArray(orders.filter { it.userId == call.user.id }.reversed().map { orderJson(it) })
        }
        server.route("GET", "/me/point-orders/{id}") { call ->
            JSONObject().put("order", orderJson(order(call))).put("balance", call.user.points)
        }
        server.route("POST", "/me/point-orders/{id}/continue") { call ->
            val o = order(call)
            if (o.status == "pending" && System.currentTimeMillis() > o.createdAt + ORDER_MINUTES * 60_000) throw StubError(400, "订单已过期，请重新下单")
            purchaseJson(o)
        }
        server.route("GET", "/me/points/ledger") { call ->
            val user = call.user
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            var running = 0
            val lines = user.ledger.map { line -> running += line.delta; line to running }.reversed()
            JSONObject().put("balance", user.points).put("total", lines.size).put("page", page).put("pageSize", LEDGER_PAGE)
                .put("items", JSONArray(lines.drop((page - 1) * LEDGER_PAGE).take(LEDGER_PAGE).map { (line, after) ->
                    JSONObject().put("id", line.id.toString()).put("delta", line.delta).put("balanceAfter", after).put("reason", line.reason)
                        .put("title", line.reason.substringBefore(':'))
                        .put("detail", line.reason.substringAfter(':', "")).put("createdAt", iso(line.atMillis))
                }))
        }
        server.route("GET", "/me/leaderboards") { call ->
            call.user
            val board = call.query["board"].orEmpty()
            val period = call.query["period"].orEmpty()
            val (start, end) = periodBounds(period)
            val from = start.atStartOfDay(ZONE).toInstant().toEpochMilli()
            val to = end.atStartOfDay(ZONE).toInstant().toEpochMilli()
            val totals: Map<Long, Int> = when (board) {
                "points" -> call.state.users.values.associate { u -> u.id to u.ledger.filter { it.delta > 0 && it.atMillis in from until to }.sumOf { it.delta } }
                "withdrawals" -> withdrawals.filter { it.status == "success" && it.createdAt in from until to }.groupBy { it.userId }.mapValues { (_, ws) -> ws.sumOf { it.amountFen } }
                else -> throw StubError(400, "未知的榜单 $board")
            }
            val ranked = totals.filter { it.value > 0 }.entries.sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
                .take(call.query["limit"]?.toIntOrNull() ?: 50)
            JSONObject().put("board", board).put("period", period).put("start", start.toString()).put("end", end.minusDays(1).toString())
                .put("items", JSONArray(ranked.mapIndexed { i, (id, total) ->
                    val u = call.state.users.getValue(id)
                    JSONObject().put("rank", i + 1).put("userId", id).put("nickname", u.nickname).put("phoneMasked", masked(u.phone)).put("platform", "android")
                        .put(if (board == "points") "points" else "successYuan", if (board == "points") total else yuan(total))
                }))
        }
        server.route("GET", "/gifts") { call ->
            call.user
            val category = call.query["category"].orEmpty()
            JSONArray(gifts.filter { category.isBlank() || it.category == category }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("pointsCost", it.pointsCost).put("stock", it.stock).put("category", it.category)
            })
        }
        server.route("POST", "/gifts/{id}/redeem") { call ->
            val user = call.user
            val gift = gifts.firstOrNull { it.id == call.param("id").toLongOrNull() } ?: throw StubError(404, "礼品不存在")
            val name = call.body.optString("name")
            val phone = call.body.optString("phone")
            val detail = call.body.optString("detail")
            if (name.isBlank() || phone.isBlank() || detail.isBlank()) throw StubError(400, "请填写完整的收货地址")
            if (gift.stock <= 0) throw StubError(400, "礼品已兑完")
            call.state.addPoints(user, -gift.pointsCost, "兑换礼品:${gift.name}")
            gift.stock--
            val order = JSONObject().put("id", call.state.newId()).put("userId", user.id).put("giftId", gift.id).put("giftName", gift.name)
                .put("pointsCost", gift.pointsCost).put("status", "待发货").put("createdAt", iso(System.currentTimeMillis()))
                .put("shipping", JSONObject().put("name", name).put("phone", phone).put("detail", detail))
            giftOrders += order
            JSONObject().put("message", "兑换成功，我们会尽快发货").put("order", order).put("totalPoints", user.points)
        }
        server.route("GET", "/me/withdrawals/config") { call ->
            val user = call.user
            JSONObject().put("points", user.points)
                .put("alipayAccount", ProfileRoutes.field(call.state, user, "alipayAccount")).put("alipayName", ProfileRoutes.field(call.state, user, "alipayName"))
                .put("wechatAccount", ProfileRoutes.field(call.state, user, "wechatAccount"))
                .put("channels", JSONArray().put(JSONObject().put("id", "alipay").put("name", "支付宝")).put(JSONObject().put("id", "wechat").put("name", "微信")))
                .put("tiers", JSONArray(tiers.map { (fen, points) -> JSONObject().put("amountFen", fen).put("points", points) }))
        }
        server.route("POST", "/me/withdrawals/ad-unlock") { call ->
            val user = call.user
            AdsRoutes.requireConfirmed(call.body.optJSONObject("watch"))
            unlocked += user.id
            JSONObject()
        }
        // WeChat Pay's notice that the user confirmed receipt of a transfer (sent by the WeChat stand-in).
        server.route("POST", "/wechat/transfer-confirm") { call ->
            val w = withdrawals.firstOrNull { "transfer-${it.id}" == call.body.optString("package") } ?: throw StubError(404, "转账不存在")
            w.status = "success"
            JSONObject()
        }
        server.route("GET", "/me/withdrawals") { call ->
            JSONArray(withdrawals.filter { it.userId == call.user.id }.reversed().map { withdrawalJson(it) })
        }
        server.route("POST", "/me/withdrawals") { call ->
            val user = call.user
            val channel = call.body.optString("channel")
            val account = call.body.optString("account")
            val (fen, points) = tiers.firstOrNull { it.first == call.body.optInt("amountFen") } ?: throw StubError(400, "不支持的提现金额")
            if (user.id !in unlocked) throw StubError(403, "请先看完广告解锁提现")
            val bound = when (channel) {
                "wechat", "alipay" -> ProfileRoutes.field(call.state, user, channel + "Account")
                else -> throw StubError(400, "不支持的提现方式")
            }
            if (bound.isBlank() || account != bound) throw StubError(400, "请先绑定" + (if (channel == "wechat") "微信" else "支付宝") + "账号")
            call.state.addPoints(user, -points, "提现:¥${yuan(fen)}")
            unlocked -= user.id
            val w = Withdrawal(call.state.newId(), user.id, channel, account, fen, points, System.currentTimeMillis())
            if (channel == "wechat") w.status = "wait_user_confirm"
            withdrawals += w
            JSONObject().put("message", if (channel == "wechat") "提现已发起，请在微信确认收款" else "提现成功")
                .put("item", withdrawalJson(w)).put("totalPoints", user.points)
        }
    }
}
