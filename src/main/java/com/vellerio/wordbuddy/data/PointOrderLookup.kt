package com.vellerio.wordbuddy.data

/** 订单查询结果 */
data class PointOrderLookup(
    val order: PointOrder,
    val imageCredits: Int?,
)
