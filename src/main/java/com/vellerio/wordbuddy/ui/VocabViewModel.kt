package com.vellerio.wordbuddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.data.NotebookWordStore
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.data.StudySettings
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordBuddyApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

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

    // endregion

    // region lookup

    // endregion

    // region word list and notebooks

    /** The local store of notebook words; its items are the words of the notebook on screen. */
    internal val repo = NotebookWordStore()
    internal val _notebooks = MutableStateFlow<List<Notebook>>(emptyList())
    /** The user's notebooks in the user's order, catalog books included. */
    val notebooks: StateFlow<List<Notebook>> = _notebooks
    /** The words on screen: the store's items in the list's filter and sort. */
    val words: StateFlow<List<VocabEntry>> = shownWords()
    /** Notebooks whose every head is in the store. */
    internal val headsReady = mutableSetOf<Long>()
    internal var listRefreshGeneration = 0
    internal var listRefreshJob: Job? = null
    /** The word at the top of the list, kept in view when earlier words come in above it. */
    internal var listAnchorId: Long? = null

    init {
        startWordList()
    }

    // endregion

    // region card mode

    // endregion

    // region profile, check-in, reward video, account

    // endregion

    // region settings, reminder, update

    // endregion
}
