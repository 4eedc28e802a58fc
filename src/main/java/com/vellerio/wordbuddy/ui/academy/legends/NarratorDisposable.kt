/*
 * Compose DisposableEffect result that closes the held narrator when the effect is disposed.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

class NarratorDisposable(
    private val narrator: AcademyNewsNarrator,
) : DisposableEffectResult {
    override fun dispose() {
        narrator.close()
    }
}
