/*
 * Bundles the view model, an optional activity, the context and the unlock state so that a switch
 * can call setBiometricLoginEnabled with a single Boolean.
 */
package com.vellerio.wordbuddy.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import androidx.fragment.app.FragmentActivity

internal class BiometricLoginToggle(
    private val viewModel: VocabViewModel,
    private val activity: FragmentActivity?,
    private val context: Context,
    private val biometricUnlocked: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = setBiometricLoginEnabled(viewModel, activity, context, biometricUnlocked, enabled)
}
