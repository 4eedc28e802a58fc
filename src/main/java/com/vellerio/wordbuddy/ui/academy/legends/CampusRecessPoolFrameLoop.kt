/*
 * Drives the pool table once per display frame. While balls roll, it advances the shared game by
 * the elapsed seconds, plays a sound for each pocket event and copies the potted count and phase
 * into Compose state. While a shot charges, it recomputes power from how long the charge has been
 * held. It returns once the game is neither rolling nor charging.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun campusRecessPoolFrameLoop(
    game: MutableState<CampusPoolGame>,
    chargeStarted: MutableState<Long?>,
    sounds: CampusAnswerSounds,
    potted: MutableIntState,
    phase: MutableState<PoolPhase>,
    aimFrame: MutableIntState,
    power: MutableFloatState,
) {
    // Seeding the timestamp makes the first delta one frame long rather than the whole frame-clock
    // time.
    var lastFrame = withFrameNanos { it }
    // Runs while balls are rolling or a shot is being charged.
    while (game.value.phase == PoolPhase.Rolling || chargeStarted.value != null) {
        val frame = withFrameNanos { it }
        if (game.value.phase == PoolPhase.Rolling) {
            // Frame times are nanoseconds, so 16_666_667 ns becomes about 0.0167 s.
            game.value.advance((frame - lastFrame) / 1_000_000_000f) { event ->
                if (event == PoolPocketEvent.ObjectBall) sounds.stamp() else sounds.play(false)
            }
            potted.intValue = game.value.potted
            phase.value = game.value.phase
            aimFrame.intValue++
        }
        // Uses the same elapsed-realtime clock that the key handler stamps into chargeStarted.
        chargeStarted.value?.let { started ->
            power.floatValue = CampusPoolGame.power(
                (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000_000f,
            )
        }
        lastFrame = frame
    }
}
