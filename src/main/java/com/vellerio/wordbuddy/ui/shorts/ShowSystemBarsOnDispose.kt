/*
 * Holds the activity and view that a DisposableEffect needs to reach the window's insets
 * controller when it is disposed.
 */
package com.vellerio.wordbuddy.ui.shorts

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// Shows the system bars again when the Shorts screen leaves composition.
internal class ShowSystemBarsOnDispose(
    private val activity: Activity?,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window leaves nothing to restore, so disposal does nothing.
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, view)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
