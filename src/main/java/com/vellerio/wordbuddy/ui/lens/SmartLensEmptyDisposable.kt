/*
 * Returned where a disposable effect needs no cleanup, so dispose does nothing.
 */
package com.vellerio.wordbuddy.ui.lens

import androidx.compose.runtime.DisposableEffectResult

/** 无清理动作的 DisposableEffectResult。 */
internal class SmartLensEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
