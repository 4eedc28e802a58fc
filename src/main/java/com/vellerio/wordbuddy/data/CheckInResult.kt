/*
 * A closed set of check-in outcomes, so an exhaustive `when` on a result must handle every case.
 */
package com.vellerio.wordbuddy.data

// ---- 签到结果 ----
sealed class CheckInResult {
    /**
     * `makeupDate` stays null and `streakAtDate` stays 0 unless the caller passes them.
     */
    data class Success(val pointsEarned: Int, val streakDays: Int, val totalPoints: Int,
                       val makeupDate: String? = null, val streakAtDate: Int = 0) : CheckInResult()
    data object AlreadyCheckedIn : CheckInResult()
    data object NeedLogin : CheckInResult()
    data object Pending : CheckInResult()
    data class Failed(val message: String) : CheckInResult()
}
