package com.vellerio.wordbuddy.data

/** 充值档位（商店展示用） */
data class PointPackage(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val priceFen: Int,
    val points: Int,
    /** 云生图次数，缺省与 points 相同 */
    val credits: Int = points,
    val badge: String? = null,
) {
    /** 以元为单位的价格，整元时不带小数 */
    val amountYuan: String
        get() = (priceFen / 100.0).let { y ->
            if (priceFen % 100 == 0) y.toInt().toString() else String.format("%.2f", y)
        }
}
