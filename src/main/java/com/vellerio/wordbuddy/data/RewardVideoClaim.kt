/*
 * Pairs the points granted for one watched reward video with the offer state returned alongside
 * them.
 */
package com.vellerio.wordbuddy.data

data class RewardVideoClaim(
    val pointsEarned: Int,
    val offer: RewardVideoOffer,
)
