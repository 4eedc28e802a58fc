/*
 * Function value that forwards a date string and a callback to the view model's
 * `performMakeupCheckIn`, and the callback receives a CheckInResult.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.CheckInResult

/** Named bridge for `performMakeupCheckIn`. */
class PerformMakeupCheckInRef(private val viewModel: VocabViewModel) :
    (String, (CheckInResult) -> Unit) -> Unit {
    override fun invoke(date: String, callback: (CheckInResult) -> Unit) =
        viewModel.performMakeupCheckIn(date, callback)
}
