/*
 * Holds the outcome of one gift redemption: a message, the order, a point total and a check-in
 * state.
 */
package com.vellerio.wordbuddy.data

data class GiftRedeemResult(
    val message: String,
    val order: GiftOrder,
    val totalPoints: Int,
    val checkIn: CheckInState
)
