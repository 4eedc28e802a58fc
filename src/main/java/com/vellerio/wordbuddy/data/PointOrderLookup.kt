package com.vellerio.wordbuddy.data

/** 订单查询结果 */
data class PointOrderLookup(
    val order: PointOrder,
    val imageCredits: Int?,
    /** 支付后的搭币余额 */
    val balance: Int? = null,
)
