/*
 * Launches the stamp-and-shake sequence in the given scope without waiting for it, then suspends
 * the caller for a pause chosen by mode.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Starts the stamp/shake in parallel and waits longer when feedback is shown.
internal suspend fun campusFeedbackDelay(
    scope: CoroutineScope,
    exam: Boolean,
    feedback: Boolean,
    sounds: CampusAnswerSounds,
    paper: CampusPaper,
    boardShake: Animatable<Float, AnimationVector1D>
) {
    scope.launch {
        campusBoardShake(
            sounds = sounds,
            paper = paper,
            exam = exam,
            boardShake = boardShake
        )
    }
    // Exam comes before feedback, so an exam with feedback still waits 660 ms; feedback alone
    // waits 2700 ms and neither waits 1650 ms.
    delay(
        when {
            exam -> 660L
            feedback -> 2700L
            else -> 1650L
        }
    )
}
