/*
 * Holds one day of the check-in calendar, with its reward and its claim, makeup and future flags.
 */
package com.vellerio.wordbuddy.ui.profile

import java.time.LocalDate

internal data class CheckInDaySlot(
    val date: LocalDate,
    val reward: Int,
    val isToday: Boolean,
    val claimed: Boolean,
    val isClaimTarget: Boolean,
    val canMakeup: Boolean,
    val isFuture: Boolean
)
