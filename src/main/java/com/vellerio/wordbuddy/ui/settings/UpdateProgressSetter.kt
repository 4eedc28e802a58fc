/*
 * When invoked, writes the progress value captured at construction into the shared update progress
 * state.
 */
package com.vellerio.wordbuddy.ui.settings

import androidx.compose.runtime.MutableFloatState

internal class UpdateProgressSetter(
    private val progress: Float,
    private val updateProgress: MutableFloatState,
) {
    suspend operator fun invoke() {
        updateProgress.floatValue = progress
    }
}
