package com.vellerio.wordbuddy.data

/** A payout channel the server offers ("alipay" or "wechat"). */
data class WithdrawChannel(val id: String, val name: String)

/** One amount the user may withdraw, and the points it costs. */
data class WithdrawTier(val amountFen: Int, val points: Int)

/** What the withdraw screen offers: the balance, channels, amounts and the user's bound accounts. */
data class WithdrawConfig(
    val points: Int,
    val channels: List<WithdrawChannel>,
    val tiers: List<WithdrawTier>,
    val alipayAccount: String,
    val alipayName: String,
    val wechatAccount: String,
)
