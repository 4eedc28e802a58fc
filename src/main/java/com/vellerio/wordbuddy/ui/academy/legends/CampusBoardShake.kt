/*
 * Waits 120 ms and plays the stamp sound. Then, only for blue paper outside exams, it waits 80 ms
 * and runs a 170 ms keyframed wobble on the board animatable that shrinks and settles at zero.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import kotlinx.coroutines.delay

// Plays the stamp sound, then shakes the board on blue paper outside exams.
internal suspend fun campusBoardShake(
    sounds: CampusAnswerSounds,
    paper: CampusPaper,
    exam: Boolean,
    boardShake: Animatable<Float, AnimationVector1D>
) {
    delay(120)
    sounds.stamp()
    // Any other paper, or an exam, ends right after the sound with no shake.
    if (paper != CampusPaper.Blue || exam) return
    delay(80)
    boardShake.animateTo(
        0f,
        keyframes {
            durationMillis = 170
            (-6f) at 30
            6f at 70
            (-4f) at 110
            2f at 140
            0f at 170
        }
    )
}
