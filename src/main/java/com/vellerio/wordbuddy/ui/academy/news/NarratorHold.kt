package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.awaitCancellation

/**
 * Keeps audio playing while active; cancellation always pauses audio and stops the narrator.
 */
private suspend fun NarratorHold(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator, titleComplete: MutableState<Boolean>) {
    audio.resume(titleComplete.value)
    try { awaitCancellation() } finally {
        audio.pause()
        narrator.stop()
    }
}
