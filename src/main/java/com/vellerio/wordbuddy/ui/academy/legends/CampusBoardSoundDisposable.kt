/*
 * Releases the wrapped SoundPool when the Compose effect that returned this result is disposed.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

internal class CampusBoardSoundDisposable(
    private val sounds: SoundPool,
) : DisposableEffectResult {
    override fun dispose() {
        sounds.release()
    }
}
