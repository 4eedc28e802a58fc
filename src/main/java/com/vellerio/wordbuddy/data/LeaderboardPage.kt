package com.vellerio.wordbuddy.data

/** One ranked row; [points] is null when the board has no point figure for the user. */
data class LeaderboardEntry(
    val rank: Int,
    val userId: Long,
    val nickname: String,
    val phoneMasked: String,
    val platform: String?,
    val points: Int?,
    val successYuan: String?,
)

/** A board ("points" or "withdrawals") for one period ("day", "month", "year"). */
data class LeaderboardPage(
    val board: String,
    val period: String,
    val start: String,
    val end: String,
    val items: List<LeaderboardEntry>,
)
