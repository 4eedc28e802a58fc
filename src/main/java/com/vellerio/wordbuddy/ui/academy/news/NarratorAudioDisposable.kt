package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.DisposableEffectResult

private class NarratorAudioDisposable(
    private val narrator: AcademyNewsNarrator,
    private val audio: AcademyNewsAudio,
) : DisposableEffectResult {
    /**
     * Releases the narrator, then the audio, when the effect leaves composition.
     */
    override fun dispose() {
        narrator.close()
        audio.close()
    }
}
