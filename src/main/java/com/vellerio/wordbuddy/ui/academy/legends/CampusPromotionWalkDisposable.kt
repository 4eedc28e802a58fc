/*
 * Closes the given answer sounds once the Compose effect returning this result is disposed.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult

private class CampusPromotionWalkDisposable(
    private val sounds: CampusAnswerSounds,
) : DisposableEffectResult {
    override fun dispose() {
        sounds.close()
    }
}
