/*
 * Cleanup result for a DisposableEffect that reports false through onInnerScrollChange when the
 * effect is disposed.
 */
package com.vellerio.wordbuddy.ui.card

import androidx.compose.runtime.DisposableEffectResult

internal class InnerScrollDisposable(
    private val onInnerScrollChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onInnerScrollChange(false)
    }
}
