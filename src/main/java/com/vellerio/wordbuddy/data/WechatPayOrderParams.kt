package com.vellerio.wordbuddy.data

/** The fields WeChat Pay's PayReq takes for one order. */
data class WechatPayOrderParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
