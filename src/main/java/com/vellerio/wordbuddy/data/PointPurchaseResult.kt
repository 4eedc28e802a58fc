/*
 * Carries a created points order: its payment channel, optional payment payloads, sandbox flag,
 * points and pending amount.
 */
package com.vellerio.wordbuddy.data

data class PointPurchaseResult(
    val orderId: Long,
    val channel: String,
    val orderInfo: String?,
    val wechatPay: WechatPayOrderParams?,
    val sandbox: Boolean,
    val points: Int,
    /** 待支付金额 */
    val amountFen: Int = 0,
)
