/*
 * Client calls for the points store, its payment orders, the points ledger and withdrawals, along
 * with the parsing they need. The store and order calls suspend and switch to Dispatchers.IO. The
 * ledger and withdrawal calls block the calling thread, so callers must run them off the main
 * thread. A purchase goes from fetchPointPackages to createPointOrder, whose result carries either
 * an Alipay order string or WeChat Pay fields for the pay SDK; continuePointOrder asks again for
 * an unpaid order, and getPointOrder reads back its state. Every call goes through request, so a
 * non-2xx status throws ApiException.
 */
package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tells "not sent" apart from zero: {"balance":0} gives 0, while {"balance":null} or a missing key
 * gives null.
 */
private fun JSONObject.optIntOrNull(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

/**
 * A null array gives an empty list, and elements that are not objects are skipped, so [{…}, 5]
 * gives one object.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * grantKind falls back to "points" when blank, and payChannel and the three timestamps become null
 * when blank. amountYuan is kept as the text the server formatted, next to the integer amountFen.
 */
internal fun parsePointOrder(o: JSONObject): PointOrder = PointOrder(
    id = o.optLong("id"),
    packageId = o.optString("packageId"),
    outTradeNo = o.optString("outTradeNo"),
    points = o.optInt("points"),
    amountFen = o.optInt("amountFen"),
    status = o.optString("status"),
    statusLabel = o.optString("statusLabel"),
    amountYuan = o.optString("amountYuan"),
    payChannel = o.optString("payChannel").ifBlank { null },
    grantKind = o.optString("grantKind").ifBlank { "points" },
    createdAt = o.optString("createdAt").ifBlank { null },
    paidAt = o.optString("paidAt").ifBlank { null },
    expiresAt = o.optString("expiresAt").ifBlank { null },
)

/** An order ready for its pay SDK: Alipay's order string or WeChat Pay's fields. */
private fun parsePurchase(o: JSONObject): PointPurchaseResult {
    // wechatPay stays null when the response has no wechatPay object, and orderInfo is null when
    // blank.
    val wx = o.optJSONObject("wechatPay")
    return PointPurchaseResult(
        orderId = o.optLong("orderId"),
        channel = o.optString("channel"),
        orderInfo = o.optString("orderInfo").ifBlank { null },
        wechatPay = wx?.let {
            // Arguments are positional and all Strings, so they must follow the constructor order
            // appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign; swapping two
            // would compile and silently send wrong fields to the SDK.
            WechatPayOrderParams(
                it.optString("appId"), it.optString("partnerId"), it.optString("prepayId"),
                it.optString("packageValue"), it.optString("nonceStr"), it.optString("timeStamp"), it.optString("sign"),
            )
        },
        sandbox = o.optBoolean("sandbox"),
        points = o.optInt("points"),
        amountFen = o.optInt("amountFen"),
    )
}

/** The store's point packages and which pay channels are open. */
internal suspend fun WordBuddyApi.fetchPointPackages(token: String): PointPackagesPayload = withContext(Dispatchers.IO) {
    val obj = request("GET", "/points/packages", token)
    // When a readiness flag is absent, Alipay counts as ready and WeChat as not ready;
    // aiImagePointsCost is 0 when absent.
    PointPackagesPayload(
        items = obj.optJSONArray("items").objects().map {
            // credits falls back to points when absent, so {"points":500} gives credits 500; badge
            // is null when blank.
            PointPackage(
                id = it.optString("id"), title = it.optString("title"), subtitle = it.optString("subtitle"),
                priceFen = it.optInt("priceFen"), points = it.optInt("points"),
                credits = it.optInt("credits", it.optInt("points")), badge = it.optString("badge").ifBlank { null },
            )
        },
        aiImagePointsCost = obj.optInt("aiImagePointsCost"),
        sandbox = obj.optBoolean("sandbox"),
        alipayReady = obj.optBoolean("alipayReady", true),
        wechatReady = obj.optBoolean("wechatReady", false),
    )
}

/**
 * paymentChannel goes to the server as given, and the answer is parsed the same way as
 * continuePointOrder's.
 */
internal suspend fun WordBuddyApi.createPointOrder(token: String, packageId: String, paymentChannel: String): PointPurchaseResult =
    withContext(Dispatchers.IO) {
        parsePurchase(request("POST", "/me/point-orders", token, JSONObject().put("packageId", packageId).put("paymentChannel", paymentChannel)))
    }

/** A fresh pay request for an order not paid yet. */
internal suspend fun WordBuddyApi.continuePointOrder(token: String, orderId: Long): PointPurchaseResult =
    withContext(Dispatchers.IO) { parsePurchase(request("POST", "/me/point-orders/$orderId/continue", token, JSONObject())) }

/** The order as the server knows it: only the server can tell that it was paid. */
internal suspend fun WordBuddyApi.getPointOrder(token: String, orderId: Long): PointOrderLookup = withContext(Dispatchers.IO) {
    val obj = request("GET", "/me/point-orders/$orderId", token)
    // getJSONObject throws when "order" is missing, while imageCredits and balance stay null when
    // absent so callers can tell "not reported" from 0.
    PointOrderLookup(parsePointOrder(obj.getJSONObject("order")), obj.optIntOrNull("imageCredits"), obj.optIntOrNull("balance"))
}

/** The user's point orders, newest first. */
internal suspend fun WordBuddyApi.listPointOrders(token: String): List<PointOrder> = withContext(Dispatchers.IO) {
    // A missing items array gives an empty list.
    request("GET", "/me/point-orders", token).optJSONArray("items").objects().map { parsePointOrder(it) }
}

/** One page of the points ledger, newest first, with the current balance. */
internal fun WordBuddyApi.fetchPointsLedger(token: String, page: Int): PointsLedgerPage {
    val obj = request("GET", "/me/points/ledger?page=$page", token)
    // page falls back to the requested page when the server omits it; pageSize is 0 when absent.
    return PointsLedgerPage(
        balance = obj.optInt("balance"),
        total = obj.optInt("total"),
        page = obj.optInt("page", page),
        pageSize = obj.optInt("pageSize"),
        items = obj.optJSONArray("items").objects().map {
            // balanceAfter is null when absent rather than 0; detail and createdAt are null when
            // blank.
            PointsLedgerEntry(
                id = it.optString("id"), delta = it.optInt("delta"), balanceAfter = it.optIntOrNull("balanceAfter"),
                reason = it.optString("reason"), title = it.optString("title"),
                detail = it.optString("detail").ifBlank { null }, createdAt = it.optString("createdAt").ifBlank { null },
            )
        },
    )
}

/** The withdraw screen's settings: balance, channels, amount tiers and bound accounts. */
internal fun WordBuddyApi.fetchWithdrawConfig(token: String): WithdrawConfig {
    val obj = request("GET", "/me/withdrawals/config", token)
    // Missing channels or tiers give empty lists, and an account field the server leaves out
    // becomes an empty string.
    return WithdrawConfig(
        points = obj.optInt("points"),
        channels = obj.optJSONArray("channels").objects().map { WithdrawChannel(it.optString("id"), it.optString("name")) },
        tiers = obj.optJSONArray("tiers").objects().map { WithdrawTier(it.optInt("amountFen"), it.optInt("points")) },
        alipayAccount = obj.optString("alipayAccount"),
        alipayName = obj.optString("alipayName"),
        wechatAccount = obj.optString("wechatAccount"),
    )
}

/** The user's withdrawals, newest first. */
internal fun WordBuddyApi.fetchWithdrawals(token: String): List<WithdrawalItem> =
    request("GET", "/me/withdrawals", token).optJSONArray("items").objects().map { parseWithdrawal(it) }
