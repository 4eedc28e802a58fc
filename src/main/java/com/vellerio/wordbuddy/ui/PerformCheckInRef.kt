/*
 * Function value that starts the view model's `performCheckIn`, and the CheckInResult comes back
 * only through the supplied callback.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.CheckInResult

/** Named bridge for `performCheckIn`. */
class PerformCheckInRef(private val viewModel: VocabViewModel) :
    ((CheckInResult) -> Unit) -> Unit {
    override fun invoke(callback: (CheckInResult) -> Unit) = viewModel.performCheckIn(callback)
}
