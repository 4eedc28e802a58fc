package com.vellerio.wordbuddy.data

/** A gift of the points mall. */
data class GiftItem(
    val id: Long,
    val name: String,
    val pointsCost: Int,
    val imageUrl: String?,
    val stock: Int,
    val category: String,
)

/** A redeemed gift on its way to the user's shipping address. */
data class GiftOrder(
    val id: Long,
    val giftId: Long,
    val giftName: String,
    val pointsCost: Int,
    val status: String,
    val createdAt: String?,
)
