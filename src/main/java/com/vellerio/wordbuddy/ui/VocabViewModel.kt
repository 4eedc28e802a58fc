package com.vellerio.wordbuddy.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.DictionaryClient
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHomophone
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.lifecycle.AndroidViewModel
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.data.StudySettings
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.WordBuddyApi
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
    internal val dictionary = DictionaryClient(api)
    internal val _homophones = MutableStateFlow<List<WordHomophone>>(emptyList())
    /** The homophone memory tips of the looked-up word. */
    val homophones: StateFlow<List<WordHomophone>> = _homophones
    internal val _lookupNotes = MutableStateFlow<List<Definition>>(emptyList())
    /** The user's own notes on the looked-up word. */
    val lookupNotes: StateFlow<List<Definition>> = _lookupNotes
    internal var lookupJob: Job? = null
    private val speaker = lazy { LookupSpeaker(app) }

    fun setLookupQuery(query: String) = _ui.update { it.copy(lookupQuery = query) }
    fun submitLookup() = startLookup()
    fun loadHomeLookup() = reloadHomeLookup()
    fun speak(entry: VocabEntry) = speakText(entry.text)
    fun speakText(text: String) = speaker.value.say(text, _ui.value.settings.accent.locale())
    fun isWordSaved(word: String): Boolean = savedEntry(word) != null
    suspend fun ensureLookupSaved() = saveLookupNow()
    fun toggleStar() {
        _ui.value.lookupResult?.let { viewModelScope.launch { toggleStar(it) } }
    }
    fun setLookupImage(uri: Uri) = applyLookupImage { loadEntryImageBytes(uri) }
    fun generateAiForLookup(prompt: String) = generateLookupImage(prompt)
    fun clearImageError() = _ui.update { it.copy(imageError = null) }
    fun updateDefinitions(id: Long, definitions: List<Definition>) = launchUpdateDefinitions(id, definitions)
    fun syncEntryEverywhere(id: Long) = syncLookupEntry(id)
    fun loadUserNotes(word: String, locallySaved: List<Definition>) = fetchUserNotes(word, locallySaved)
    fun saveUserNotes(word: String, definitions: List<Definition>) = storeUserNotes(word, definitions)
    fun loadHomophones(word: String) = fetchHomophoneTips(word)
    fun submitHomophone(word: String, content: String) = postHomophoneTip(word, content)
    fun toggleHomophoneLike(id: Long) = flipHomophoneLike(id)
    suspend fun loadHomophoneLikers(id: Long, offset: Int): HomophoneLikersPage = fetchLikersPage(id, offset)

    override fun onCleared() {
        if (speaker.isInitialized()) speaker.value.shutdown()
    }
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
