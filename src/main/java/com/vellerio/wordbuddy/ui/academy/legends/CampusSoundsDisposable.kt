/*
 * Wraps a CampusAnswerSounds as a Compose DisposableEffect result, so disposal closes those
 * sounds.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult

internal class CampusSoundsDisposable(
        private val sounds: CampusAnswerSounds,
) : DisposableEffectResult {
        override fun dispose() {
                sounds.close()
        }
}
