/*
 * Closes the news narrator and then the answer sounds when the Compose effect that returns this
 * result is disposed.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

private class CampusPromotionReportDisposable(
    private val narrator: AcademyNewsNarrator,
    private val sounds: CampusAnswerSounds,
) : DisposableEffectResult {
    override fun dispose() {
        narrator.close()
        sounds.close()
    }
}
