/*
 * Compose disposable result that, when its effect is disposed, closes the narrator and then the
 * answer sounds.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

internal class CampusQuestionDisposable(
    private val narrator: AcademyNewsNarrator,
    private val sounds: CampusAnswerSounds
) : DisposableEffectResult {
    override fun dispose() {
        narrator.close()
        sounds.close()
    }
}
