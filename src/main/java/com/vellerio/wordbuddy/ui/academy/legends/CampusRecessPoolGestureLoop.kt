/*
 * Restarts the pointer tracker for each new gesture on the table, sharing game, charge-start and
 * redraw-counter state with it, so every touch can re-aim the cue.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.campusRecessPoolGestureLoop(
    game: MutableState<CampusPoolGame>,
    chargeStarted: MutableState<Long?>,
    aimFrame: MutableIntState,
) {
    awaitEachGesture {
        campusRecessPoolPointerTracker(game, chargeStarted, aimFrame)
    }
}
