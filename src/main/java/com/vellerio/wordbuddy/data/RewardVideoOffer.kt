/*
 * Holds the reward video quota and cooldown state; the defaults describe a day with nothing used
 * and no cooldown pending.
 */
package com.vellerio.wordbuddy.data

data class RewardVideoOffer(
    val pointsPerWatch: Int = 1_500,
    val dailyLimit: Int = 20,
    val usedToday: Int = 0,
    val remaining: Int = 20,
    val totalPoints: Int = 0,
    val cooldownSec: Int = 300,
    val cooldownRemainingSec: Int = 0,
)
