package com.vellerio.wordbuddy.data

/** 订单支付结果 */
data class PointOrderPayResult(
    val order: PointOrder,
    val balance: Int?,
    val imageCredits: Int? = null,
    val grantKind: String = "points",
)
