package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Resumes from the current flashStep value and returns immediately once it reaches frames.
 */
private suspend fun ChoiceFlashLoop(frames: Int, answer: NewsAnswer, flashStep: MutableIntState) {
    // Step through the flash frames: 110 ms per frame when correct, 140 ms when wrong.
    while (flashStep.intValue < frames) {
        delay(if (answer.correct) 110 else 140)
        flashStep.intValue++
    }
}
