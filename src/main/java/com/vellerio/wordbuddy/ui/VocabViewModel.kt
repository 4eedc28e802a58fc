package com.vellerio.wordbuddy.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellerio.wordbuddy.data.RememberedAccount
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.data.StudySettings
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.checkSession
import java.io.IOException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The main screen's model: the session, the settings, and each feature's state and actions.
 * Created by viewModel() in MainActivity, so it lives as long as the activity's task.
 */
class VocabViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = WordBuddyApi()
    internal val settingsStore = SettingsStore(app)
    internal val sessionStore = SessionStore(app)

    internal val _ui = MutableStateFlow(VocabUiState(settings = settingsStore.loadSettings()))
    val ui: StateFlow<VocabUiState> = _ui

    internal val _login = MutableStateFlow(LoginUi())
    val login: StateFlow<LoginUi> = _login

    internal val _session = MutableStateFlow(sessionStore.load() ?: UserSession())
    val session: StateFlow<UserSession> = _session

    /** Messages that send the user back to the sign-in screen (LoginErrorCollector). */
    internal val _loginErrors = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val loginErrors: SharedFlow<String> = _loginErrors

    /** The bearer token of the signed-in user; empty for a guest. */
    fun token(): String = _session.value.token

    /** Makes [session] the signed-in one and remembers it on this device. */
    fun enterSession(session: UserSession) {
        sessionStore.save(session)
        _session.value = session
    }

    fun signOut() {
        sessionStore.clear()
        _session.value = UserSession()
    }

    fun updateSettings(update: (StudySettings) -> StudySettings) {
        val next = update(_ui.value.settings)
        settingsStore.saveSettings(next)
        _ui.update { it.copy(settings = next) }
    }

    // region sign-in and session

    internal val _sessionReplaced = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** The server's message when it no longer takes this session (SessionReplacedCollector). */
    val sessionReplaced: SharedFlow<String> = _sessionReplaced

    internal val _switchAccounts = MutableStateFlow<List<RememberedAccount>>(emptyList())

    /** The accounts used on this device, most recent first, to switch between. */
    val switchAccounts: StateFlow<List<RememberedAccount>> = _switchAccounts

    /** Signs in through WeChat (LoginWithWechatRef). */
    fun loginWithWechat() = startLogin("微信登录失败") { loginWithWechatCode() }

    /** Signs in through the Alipay app, opened over [activity]. */
    fun startAlipayLogin(activity: Activity) = startLogin("支付宝登录失败") { loginWithAlipay(activity) }

    private fun startLogin(failureMessage: String, authorize: suspend () -> UserSession) {
        _login.value = LoginUi(loading = true)
        viewModelScope.launch { loginWithProvider(authorize, failureMessage) }
    }

    /**
     * Checks the session with the server and takes the user's current profile. A session the
     * server refuses goes to [sessionReplaced] with its message; without a connection it is kept.
     */
    suspend fun validateSessionNow() {
        val token = token().ifBlank { return }
        try {
            val fresh = api.checkSession(token)
            if (token() == token) enterSession(fresh)
        } catch (e: WordBuddyApi.ApiException) {
            if (e.status == 401 && token() == token) _sessionReplaced.emit(e.message ?: "登录已失效，请重新登录")
        } catch (_: IOException) {
        }
    }

    /** Signs out the replaced session and forgets it, then the toast and the sign-in screen. */
    fun onSessionReplaced(message: String) {
        sessionStore.forget(_session.value.userId)
        signOut()
        _loginErrors.tryEmit(message)
    }

    fun refreshSwitchAccounts() {
        _switchAccounts.value = sessionStore.rememberedAccounts()
    }

    /** Makes a remembered account the signed-in one; its session is then checked as any other. */
    fun switchAccount(userId: Long) {
        val account = sessionStore.rememberedAccounts().firstOrNull { it.userId == userId } ?: return
        enterSession(account.session)
        refreshSwitchAccounts()
    }

    // endregion

    // region lookup

    // endregion

    // region word list and notebooks

    // endregion

    // region card mode

    // endregion

    // region profile, check-in, reward video, account

    // endregion

    // region settings, reminder, update

    // endregion
}
