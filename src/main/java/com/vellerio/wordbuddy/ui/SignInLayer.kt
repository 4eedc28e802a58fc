package com.vellerio.wordbuddy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.auth.WeChatAuth
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.ui.auth.BiometricUnlockScreen
import com.vellerio.wordbuddy.ui.auth.LoginScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sign-in screen over the main screen, when sign-in is asked for, and
 * the fingerprint lock over a remembered session when biometric login is on. While the app is in
 * front, the session is checked with the server each time it comes forward or changes.
 */
@Composable
internal fun SignInLayer(
    model: VocabViewModel,
    session: UserSession,
    biometricLogin: Boolean,
    showLogin: MutableState<Boolean>,
    loginHint: MutableState<String>,
    biometricUnlocked: MutableState<Boolean>,
) {
    val activity = LocalContext.current as? FragmentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val login by model.login.collectAsState()
    var biometricHint by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(model) {
        model.sessionReplaced.collect(SessionReplacedCollector(model))
    }
    LaunchedEffect(session.token) {
        if (session.isGuest) {
            // A sign-in from here on is the user's own, so it needs no fingerprint.
            biometricUnlocked.value = true
        } else {
            showLogin.value = false
            loginHint.value = ""
        }
        refreshSwitchAccounts(model)
        // On the main thread, where a refused session's toast and the sign-in screen follow.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            withContext(Dispatchers.Main.immediate) { validateSession(model) }
        }
    }

    if (showLogin.value) {
        val close = { showLogin.value = false }
        BackHandler(onBack = close)
        LoginScreen(
            loading = login.loading,
            error = login.error,
            wechatEnabled = WeChatAuth.isConfigured(),
            onWechatLogin = remember(model) { LoginWithWechatRef(model) },
            onAlipayLogin = { activity?.let(model::startAlipayLogin) },
            notice = loginHint.value,
            onBack = close,
        )
    } else if (biometricLogin && !session.isGuest && !biometricUnlocked.value) {
        BiometricUnlockScreen(
            username = session.displayNickname,
            hint = biometricHint,
            onUnlock = {
                activity?.let {
                    promptBiometric(it, "指纹解锁") { ok, message ->
                        if (ok) biometricUnlocked.value = true else biometricHint = message
                    }
                }
            },
            onLogout = {
                model.signOut()
                showLogin.value = true
            },
        )
    }
}
