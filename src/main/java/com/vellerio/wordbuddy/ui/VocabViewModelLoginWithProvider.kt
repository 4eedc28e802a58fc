/*
 * Wraps a login call: on success the session is entered and the login state reset; on failure the
 * exception message, or the fallback, is shown.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.UserSession
import java.util.concurrent.CancellationException

internal suspend fun VocabViewModel.loginWithProvider(
    authorize: suspend () -> UserSession,
    failureMessage: String,
) {
    try {
        val session = authorize()
        enterSession(session)
        _login.value = LoginUi()
    } catch (e: CancellationException) {
        _login.value = LoginUi()
        throw e
    } catch (e: Exception) {
        _login.value = LoginUi(error = e.message ?: failureMessage)
    }
}
