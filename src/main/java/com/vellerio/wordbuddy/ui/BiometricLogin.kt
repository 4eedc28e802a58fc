package com.vellerio.wordbuddy.ui

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Turns biometric login on or off. Turning it on asks for a fingerprint first, so only a finger
 * the device knows can switch it on; this run then counts as unlocked.
 */
internal fun setBiometricLoginEnabled(
    vm: VocabViewModel,
    activity: FragmentActivity?,
    context: Context,
    biometricUnlocked: MutableState<Boolean>,
    enabled: Boolean,
) {
    if (!enabled) {
        vm.updateSettings { it.copy(biometricLogin = false) }
        return
    }
    if (activity == null ||
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS
    ) {
        Toast.makeText(context, "这台设备无法使用指纹解锁", Toast.LENGTH_SHORT).show()
        return
    }
    promptBiometric(activity, "开启指纹登录") { ok, message ->
        if (ok) {
            vm.updateSettings { it.copy(biometricLogin = true) }
            biometricUnlocked.value = true
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Shows the system's fingerprint prompt; [onResult] gets success, or the system's error text. */
internal fun promptBiometric(activity: FragmentActivity, title: String, onResult: (Boolean, String) -> Unit) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true, "")

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
            onResult(false, errString.toString())
    }
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setNegativeButtonText("取消")
        .setAllowedAuthenticators(BIOMETRIC_WEAK)
        .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
}
