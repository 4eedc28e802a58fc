/*
 * Binds the view model, activity, context and unlock state once, leaving a Boolean-to-Unit
 * function that calls the top-level setBiometricLoginEnabled helper.
 */
package com.vellerio.wordbuddy.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

/** References the biometric-login toggle helper. */
internal class SetBiometricLoginEnabledRef(
    private val viewModel: VocabViewModel,
    private val activity: FragmentActivity,
    private val context: Context,
    private val biometricUnlocked: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    /**
     * Only the enabled flag varies per call; the captured values go first, in fixed order.
     */
    override fun invoke(enabled: Boolean) =
        setBiometricLoginEnabled(viewModel, activity, context, biometricUnlocked, enabled)
}
