package com.vellerio.wordbuddy.ui

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.AccountProfile
import com.vellerio.wordbuddy.data.CheckInResult
import com.vellerio.wordbuddy.data.CheckInState
import com.vellerio.wordbuddy.data.CheckInStore
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.DictionaryClient
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.NotebookImportResult
import com.vellerio.wordbuddy.data.RewardVideoClaim
import com.vellerio.wordbuddy.data.RewardVideoOffer
import com.vellerio.wordbuddy.data.bindAlipay
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.data.bindInviteCode
import com.vellerio.wordbuddy.data.bindWechat
import com.vellerio.wordbuddy.data.changePassword
import com.vellerio.wordbuddy.data.changePhone
import com.vellerio.wordbuddy.data.checkIn
import com.vellerio.wordbuddy.data.exportNotebooks
import com.vellerio.wordbuddy.data.fetchAccountProfile
import com.vellerio.wordbuddy.data.fetchAlipayLoginAuthInfo
import com.vellerio.wordbuddy.data.fetchCheckIn
import com.vellerio.wordbuddy.data.fetchInviteInfo
import com.vellerio.wordbuddy.data.fetchNetworkRegion
import com.vellerio.wordbuddy.data.fetchRewardVideo
import com.vellerio.wordbuddy.data.importNotebooks
import com.vellerio.wordbuddy.data.sendChangePhoneCode
import com.vellerio.wordbuddy.data.updateProfile
import com.vellerio.wordbuddy.data.uploadAvatar
import com.vellerio.wordbuddy.data.verifyLoginPassword
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.data.NotebookWordStore
import com.vellerio.wordbuddy.data.RememberedAccount
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.data.StudyScene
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

    /**
     * Whether the fingerprint lock was passed (or needs no passing) while this model lives: a new
     * start of the app asks again when biometric login is on.
     */
    internal val biometricUnlocked = mutableStateOf(false)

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
    fun clearSyncError() = _ui.update { it.copy(syncError = null) }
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
    internal val _card = MutableStateFlow<Long?>(null)
    /** The word whose card is open; null while card mode is closed. */
    val card: StateFlow<Long?> = _card
    private var studyScene: StudyScene? = null

    /**
     * Opens card mode at word [id]. An open that the user did not ask for from the list (the
     * split view) goes back to the saved study position when its word is in the list.
     */
    fun openCard(id: Long, fromList: Boolean) {
        val saved = if (fromList) null else settingsStore.loadStudyScene(_ui.value.activeNotebookId)
        _card.value = saved?.wordId?.takeIf { w -> words.value.any { it.id == w } } ?: id
    }

    fun currentCard(): Long? = _card.value

    fun closeCard() {
        flushStudyScene()
        _card.value = null
    }

    /** Keeps the card on screen as the study position. */
    fun ensureStudyWord(id: Long) {
        val entry = words.value.firstOrNull { it.id == id } ?: return
        studyScene = StudyScene(entry.notebookId, entry.id, entry.text, System.currentTimeMillis())
        _card.value = id
    }

    /** Saves the study position, so card mode opens there next time. */
    fun flushStudyScene() {
        studyScene?.let(settingsStore::saveStudyScene)
    }

    fun speakSlow(text: String) = speaker.value.say(text, _ui.value.settings.accent.locale(), rate = 0.5f)

    // endregion

    // region profile, check-in, reward video, account

    internal val checkInStore = CheckInStore(app)
    internal val _checkIn = MutableStateFlow(checkInStore.load())
    val checkIn: StateFlow<CheckInState> = _checkIn
    internal val _rewardVideo = MutableStateFlow(RewardVideoOffer())
    val rewardVideo: StateFlow<RewardVideoOffer> = _rewardVideo
    internal val _account = MutableStateFlow(AccountProfile())
    val account: StateFlow<AccountProfile> = _account

    /** Runs [block] with the token off the main thread and hands its outcome to [onResult] on it. */
    private fun <T> accountCall(onResult: (Result<T>) -> Unit, block: suspend (String) -> T) {
        val token = token()
        if (token.isBlank()) return onResult(Result.failure(IllegalStateException("请先登录")))
        viewModelScope.launch { onResult(runCatching { withContext(Dispatchers.IO) { block(token) } }) }
    }

    private suspend fun loadCheckIn(token: String) {
        val remote = api.fetchCheckIn(token)
        checkInStore.applyRemoteRaw(remote.totalPoints, remote.streakDays, remote.lastCheckInDate)
        _checkIn.value = remote
    }

    fun performCheckIn(onResult: (CheckInResult) -> Unit) {
        val token = token()
        if (token.isBlank()) return onResult(CheckInResult.NeedLogin)
        viewModelScope.launch {
            val result = runCatching { api.checkIn(token) }.getOrElse { CheckInResult.Failed(it.message ?: "签到失败，请稍后重试") }
            if (result !is CheckInResult.Failed) runCatching { loadCheckIn(token) }
            onResult(result)
        }
    }

    fun performMakeupCheckIn(date: String, onResult: (CheckInResult) -> Unit) {
        val token = token()
        if (token.isBlank()) return onResult(CheckInResult.NeedLogin)
        viewModelScope.launch { performMakeupCheckIn(token, date, onResult) }
    }

    /** Reloads the points, check-in days and the reward-video offer of the signed-in user; a guest has none. */
    fun refreshCheckIn() {
        val token = token().ifBlank { _checkIn.value = CheckInState(); return }
        viewModelScope.launch { runCatching { loadCheckIn(token) } }
        refreshRewardVideo()
    }

    fun applyCheckInPoints(totalPoints: Int) {
        val state = _checkIn.value
        checkInStore.applyRemoteRaw(totalPoints, state.streakDays, state.lastCheckInDate)
        _checkIn.value = state.copy(totalPoints = totalPoints)
    }

    fun refreshRewardVideo() {
        val token = token().ifBlank { return }
        viewModelScope.launch { runCatching { api.fetchRewardVideo(token) }.onSuccess { _rewardVideo.value = it } }
    }

    fun claimRewardVideo(watch: RewardVideoController.Watch?, useRealVideo: Boolean, onResult: (Result<RewardVideoClaim>) -> Unit) {
        val token = token()
        if (token.isBlank()) return onResult(Result.failure(IllegalStateException("请先登录")))
        viewModelScope.launch { runRewardVideoClaim(useRealVideo, watch, onResult, this@VocabViewModel, token) }
    }

    /** The watch as a claim reports it: its id, whether it counts as watched, and whether this is the last try. */
    fun rewardWatchReport(watch: RewardVideoController.Watch?, verified: Boolean, finalAttempt: Boolean): JSONObject? =
        watch?.let { JSONObject().put("id", it.id).put("verified", verified).put("finalAttempt", finalAttempt) }

    fun refreshAccount() = accountCall<Unit>({}) { _account.value = api.fetchAccountProfile(it) }

    fun uploadAvatar(uri: Uri, onResult: (Result<Unit>) -> Unit) = accountCall(onResult) { token ->
        @Suppress("UNCHECKED_CAST")
        val read = UploadAvatarBytes(this, uri, null) as suspend CoroutineScope.() -> ByteArray?
        val url = api.uploadAvatar(withContext(Dispatchers.IO, read) ?: error("无法读取图片"), token)
        enterSession(_session.value.copy(avatarUrl = url))
    }

    /** Saves the given profile fields (updateProfile's parameter names); the others stay. */
    fun updateProfile(fields: Map<String, String>, onResult: (Result<Unit>) -> Unit) = accountCall(onResult) { token ->
        val f = fields::get
        enterSession(api.updateProfile(
            f("nickname"), f("gender"), f("region"), f("signature"), f("email"), f("alipayAccount"), f("alipayName"),
            f("wechatAccount"), f("shippingName"), f("shippingPhone"), f("shippingDetail"), token,
        ))
        _account.value = api.fetchAccountProfile(token)
    }

    fun updateShippingAddress(recipientName: String, phone: String, address: String, onResult: (Result<Unit>) -> Unit) =
        updateProfile(mapOf("shippingName" to recipientName, "shippingPhone" to phone, "shippingDetail" to address), onResult)

    fun changePassword(current: String, new: String, confirm: String, onResult: (Result<Unit>) -> Unit) = when {
        new.length < 6 -> onResult(Result.failure(IllegalArgumentException("新密码至少 6 位")))
        new != confirm -> onResult(Result.failure(IllegalArgumentException("两次输入的新密码不一致")))
        else -> accountCall(onResult) { api.changePassword(it, current, new); _account.value = api.fetchAccountProfile(it) }
    }

    fun verifyLoginPassword(password: String, onResult: (Result<Unit>) -> Unit) =
        accountCall(onResult) { api.verifyLoginPassword(it, password) }

    fun sendChangePhoneCode(newPhone: String, onResult: (Result<String>) -> Unit) =
        accountCall(onResult) { api.sendChangePhoneCode(it, newPhone) }

    fun changePhone(newPhone: String, code: String, logoutDevices: String, onResult: (Result<Unit>) -> Unit) =
        accountCall(onResult) { api.changePhone(it, newPhone, code, logoutDevices); enterSession(_session.value.copy(phone = newPhone)) }

    fun bindInviteCode(code: String, onResult: (Result<WordBuddyApi.BindInviteResult>) -> Unit) =
        accountCall(onResult) { api.bindInviteCode(it, code).also { r -> applyCheckInPoints(r.totalPoints) } }

    fun fetchInviteInfo(onResult: (Result<WordBuddyApi.InviteInfo>) -> Unit) = accountCall(onResult) { api.fetchInviteInfo(it) }

    fun refreshNetworkRegion(onResult: (Result<String>) -> Unit) = accountCall(onResult) { token ->
        api.fetchNetworkRegion(token).also { region -> _account.update { it.copy(networkRegion = region) } }
    }

    /** The signed request the Alipay app needs to authorise binding this account. */
    fun requestAlipayAuthInfo(onResult: (Result<String>) -> Unit) = accountCall(onResult) { api.fetchAlipayLoginAuthInfo() }

    fun completeAlipayBind(authCode: String, onResult: (Result<Unit>) -> Unit) = accountCall(onResult) { token ->
        api.bindAlipay(token, authCode)
        _account.value = api.fetchAccountProfile(token)
    }

    fun completeWechatBind(code: String, onResult: (Result<Unit>) -> Unit) = accountCall(onResult) { token ->
        api.bindWechat(token, code)
        _account.value = api.fetchAccountProfile(token)
    }

    suspend fun exportNotebookJson(): String =
        withContext(Dispatchers.IO) { api.exportNotebooks(token().ifBlank { error("请先登录") }) }

    /** Restores an export file's notebooks into the account, then shows them in the list. */
    suspend fun importNotebookJson(json: String): NotebookImportResult =
        withContext(Dispatchers.IO) { api.importNotebooks(token().ifBlank { error("请先登录") }, json) }.also { loadNotebooks() }

    // endregion

    // region settings, reminder, update

    // endregion
}
