/*
 * Handles one touch gesture on the table. A press counts only while the game is Ready and no
 * charge is active. It aims the cue at the touch and keeps re-aiming as the pointer moves, until
 * that pointer lifts or disappears. Positions are scaled from view pixels to table units.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.campusRecessPoolPointerTracker(
    game: MutableState<CampusPoolGame>,
    chargeStarted: MutableState<Long?>,
    aimFrame: MutableIntState,
) {
    // requireUnconsumed = false lets presses already consumed by another handler still start
    // aiming.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (game.value.phase != PoolPhase.Ready || chargeStarted.value != null) return
    // Maps the pointer position onto the 600 x 286 table coordinates.
    fun updateAim(position: Offset) {
        campusRecessPoolAimAt(
            game,
            aimFrame,
            PoolVector(
                position.x / size.width * CampusPoolGame.TableWidth,
                position.y / size.height * CampusPoolGame.TableHeight,
            ),
        )
    }
    updateAim(down.position)
    down.consume()
    do {
        val event = awaitPointerEvent()
        // Tracking stops if the original pointer is missing from an event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        updateAim(change.position)
        change.consume()
    } while (change.pressed)
}

/** Turns the cue toward [point] (table units) and bumps the frame counter so the table redraws. */
internal fun campusRecessPoolAimAt(game: MutableState<CampusPoolGame>, aimFrame: MutableIntState, point: PoolVector) {
    game.value.aimToward(point)
    aimFrame.intValue++
}
