/*
 * Plays one goal tile's entrance. It resets the tile, waits for its staggered slot, may play a
 * tick and then animates scale with an overshoot.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.keyframes

import kotlinx.coroutines.delay

internal suspend fun animateGoalTick(
        progress: Animatable<Float, AnimationVector1D>,
        index: Int,
        total: Int,
        sounds: CampusAnswerSounds?,
) {
        progress.snapTo(0f)
        // Each tile waits one goalBeat(total) longer than the one before it, so the tiles appear
        // one after another.
        delay(GoalFirstTileDelayMs + index * goalBeat(total))
        // Long goal rows tick only on every fifth tile. For example, with total 30 only indexes 0,
        // 5, 10 and so on tick; a null sounds stays silent.
        if (total <= 18 || index % 5 == 0) sounds?.goalTick()
        progress.animateTo(
                1f,
                keyframes {
                        durationMillis = GoalTileMotionMs
                        // Rises to a 1.12 overshoot at 230 ms, then settles back to 1 by the end.
                        0f at 0 using LinearOutSlowInEasing
                        1.12f at 230
                        1f at GoalTileMotionMs
                },
        )
}
