/*
 * Serves as the cleanup a Compose DisposableEffect returns: when the effect leaves composition, it
 * detaches the lifecycle observer and then closes the answer sounds.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class CampusRecessPoolDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val sounds: CampusAnswerSounds,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The observer is removed first, so it gets no further lifecycle events once the sounds
        // are closed.
        sounds.close()
    }
}
