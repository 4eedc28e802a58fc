/*
 * Groups the store's recharge tiers with a points cost, a sandbox flag and payment-channel
 * readiness flags.
 */
package com.vellerio.wordbuddy.data

data class PointPackagesPayload(
    val items: List<PointPackage>,
    val aiImagePointsCost: Int,
    /** 后端是否为沙箱档位 */
    val sandbox: Boolean,
    /** 支付宝支付是否就绪；缺省为 true */
    val alipayReady: Boolean = true,
    /** 微信支付是否开通 */
    val wechatReady: Boolean = false,
)
