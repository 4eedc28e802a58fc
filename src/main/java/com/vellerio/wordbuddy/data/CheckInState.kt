package com.vellerio.wordbuddy.data

/** The user's points and check-in streak as the server last reported them. */
data class CheckInState(
    val totalPoints: Int = 0,
    val streakDays: Int = 0,
    val lastCheckInDate: String? = null,
    val checkedDates: List<String> = emptyList(),
)
