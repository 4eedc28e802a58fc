/*
 * Handles keyboard input for the pool table as a key-event lambda. Holding Space stamps a charge
 * start in elapsed-realtime nanos, and releasing Space fires the shot. Arrow keys point the cue
 * 100 table units away from the cue ball. Returning true marks a key as handled, while false lets
 * other handlers receive it.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CampusRecessPoolKeyHandler(
    private val ready: Boolean,
    private val chargeStarted: MutableState<Long?>,
    private val sounds: CampusAnswerSounds,
    private val power: MutableFloatState,
    private val game: MutableState<CampusPoolGame>,
    private val phase: MutableState<PoolPhase>,
    private val aimFrame: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // ready is fixed when the handler is built, so a changed value needs a new handler.
        if (!ready) return false
        if (event.key == Key.Spacebar) {
            if (event.type == KeyEventType.KeyUp) {
                releaseCampusPoolShot(chargeStarted, sounds, power, game, phase, aimFrame)
            } else if (chargeStarted.value == null) {
                chargeStarted.value = SystemClock.elapsedRealtimeNanos()
            }
            return true
        }
        val direction = when (event.key) {
            Key.DirectionUp -> PoolVector(0f, -1f)
            Key.DirectionDown -> PoolVector(0f, 1f)
            Key.DirectionLeft -> PoolVector(-1f, 0f)
            Key.DirectionRight -> PoolVector(1f, 0f)
            else -> return false
        }
        // Aiming is ignored during a charge so the direction stays put, yet arrow KeyUp and repeat
        // events are still reported as handled.
        if (event.type == KeyEventType.KeyDown && chargeStarted.value == null) {
            campusRecessPoolAimAt(
                game,
                aimFrame,
                game.value.cue.position + direction * 100f,
            )
        }
        return true
    }
}
