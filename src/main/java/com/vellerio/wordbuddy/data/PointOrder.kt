package com.vellerio.wordbuddy.data

/** 点数订单（单个） */
data class PointOrder(
    val id: Long,
    val packageId: String,
    val outTradeNo: String,
    val points: Int,
    val amountFen: Int,
    val status: String,
    val statusLabel: String = "",
    val amountYuan: String = "",
    val payChannel: String? = null,
    val grantKind: String = "points",
    val createdAt: String? = null,
    val paidAt: String? = null,
    val expiresAt: String? = null,
)
