/*
 * Releases the narrator and then the answer sounds when the surrounding Compose effect leaves
 * composition or its keys change.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

internal class CampusPromotionBriefOnDispose(
    private val narrator: AcademyNewsNarrator,
    private val sounds: CampusAnswerSounds,
) : DisposableEffectResult {
    override fun dispose() {
        narrator.close()
        sounds.close()
    }
}
