package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Charging starts on press; the shot is released when the pointer goes up.
// The charge state is always reset afterwards, also on cancellation.
internal suspend fun PointerInputScope.chargeGestures(
    game: MutableState<CampusPoolGame>,
    chargeStarted: MutableState<Long?>,
    sounds: CampusAnswerSounds,
    power: MutableFloatState,
    phase: MutableState<PoolPhase>,
    aimFrame: MutableIntState,
) {
    awaitEachGesture {
        // Accepts the press even if another handler already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A second press during a charge is ignored while chargeStarted is set.
        if (game.value.phase != PoolPhase.Ready || chargeStarted.value != null) {
            return@awaitEachGesture
        }
        down.consume()
        chargeStarted.value = SystemClock.elapsedRealtimeNanos()
        try {
            // A null result means cancellation, so no shot is released.
            waitForUpOrCancellation()?.also { it.consume() }?.also {
                releaseCampusPoolShot(
                    chargeStarted = chargeStarted,
                    sounds = sounds,
                    power = power,
                    game = game,
                    phase = phase,
                    aimFrame = aimFrame,
                )
            }
        } finally {
            // Runs even if the gesture coroutine is cancelled, so the next press can start a
            // charge.
            chargeStarted.value = null
            power.floatValue = 0f
        }
    }
}

/**
 * Shoots with the power the held charge has reached. Nothing happens without a charge; the charge
 * is cleared before shooting, so a refused shot also ends it.
 */
internal fun releaseCampusPoolShot(
    chargeStarted: MutableState<Long?>,
    sounds: CampusAnswerSounds,
    power: MutableFloatState,
    game: MutableState<CampusPoolGame>,
    phase: MutableState<PoolPhase>,
    aimFrame: MutableIntState,
) {
    val started = chargeStarted.value ?: return
    chargeStarted.value = null
    power.floatValue = 0f
    if (game.value.shoot(CampusPoolGame.power((SystemClock.elapsedRealtimeNanos() - started) / 1_000_000_000f))) {
        sounds.goalTick()
        phase.value = game.value.phase
        aimFrame.intValue++
    }
}
