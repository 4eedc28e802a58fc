package com.vellerio.wordbuddy.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.viewModelScope
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.LookupCache
import com.vellerio.wordbuddy.data.LookupResult
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.addNotebookWord
import com.vellerio.wordbuddy.data.deleteWord
import com.vellerio.wordbuddy.data.fetchHomophoneLikers
import com.vellerio.wordbuddy.data.fetchHomophones
import com.vellerio.wordbuddy.data.fetchWordNotes
import com.vellerio.wordbuddy.data.generateImage
import com.vellerio.wordbuddy.data.likeHomophone
import com.vellerio.wordbuddy.data.listNotebooks
import com.vellerio.wordbuddy.data.saveWordNotes
import com.vellerio.wordbuddy.data.submitHomophone
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import com.vellerio.wordbuddy.ui.updateDefinitions as storeDefinitions

/** Speaks words and sentences through Android's TextToSpeech; text asked for before it is ready waits for it. */
internal class LookupSpeaker(context: Context) {
    private var ready = false
    private var pending: Triple<String, Locale, Float>? = null
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) pending?.let { (text, locale, rate) -> say(text, locale, rate) }.also { pending = null }
    }

    /** [rate] 1 is normal speed; card mode's slow speech uses less. */
    fun say(text: String, locale: Locale, rate: Float = 1f) {
        if (text.isBlank()) return
        if (!ready) {
            pending = Triple(text, locale, rate)
            return
        }
        tts.language = locale
        tts.setSpeechRate(rate)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "wordbuddy")
    }

    fun shutdown() = tts.shutdown()
}

/** The speech locale of an accent. */
internal fun Accent.locale(): Locale = if (this == Accent.UK) Locale.UK else Locale.US

/** Looks the query up; a blank query does nothing. A new lookup replaces one still running. */
internal fun VocabViewModel.startLookup() {
    val word = _ui.value.lookupQuery.trim()
    if (word.isEmpty()) return
    lookupJob?.cancel()
    _ui.update { it.copy(lookupLoading = true, lookupError = null) }
    lookupJob = viewModelScope.launch { lookupNow(word) }
}

/**
 * The entry of [word] (cached, else from the dictionary), joined with the saved copy of the
 * active notebook and the bundled picture; then its near words, synonyms and antonyms.
 */
private suspend fun VocabViewModel.lookupNow(word: String) {
    val cached = LookupCache.get(word)
    val core = if (cached != null) null else runCatching { dictionary.lookupCore(word) }.getOrElse { e ->
        val message = (e as? WordBuddyApi.ApiException)?.message ?: "查询失败，请检查网络"
        _ui.update { it.copy(lookupLoading = false, lookupResult = null, lookupError = message) }
        return
    }
    val found = cached ?: core!!.entry
    val saved = savedEntry(found.text)
    var entry = saved?.let {
        found.copy(id = it.id, notebookId = it.notebookId, definitions = it.definitions.ifEmpty { found.definitions },
            hasImage = it.hasImage, imageBlob = it.imageBlob)
    } ?: found
    if (entry.imageBlob == null) {
        MnemonicBundler(getApplication(), LookupResult(entry, saved != null)).bundle()?.let { entry = entry.copy(hasImage = true, imageBlob = it) }
    }
    _ui.update { it.copy(lookupLoading = false, lookupResult = LookupResult(entry, saved != null), lookupRelatedLoading = core != null) }
    if (core == null) return
    val (near, synAnt) = coroutineScope {
        val near = async { runCatching { nearDeferred(core) }.getOrDefault(emptyList()) }
        val synAnt = async { runCatching { synAntDeferred(core) }.getOrDefault(emptyList<String>() to emptyList()) }
        near.await() to synAnt.await()
    }
    LookupCache.put(found.copy(nearWords = near, synonyms = synAnt.first, antonyms = synAnt.second))
    _ui.update { s ->
        val r = s.lookupResult?.takeIf { it.entry.text == found.text }
        s.copy(
            lookupRelatedLoading = false,
            lookupResult = r?.copy(entry = r.entry.copy(nearWords = near, synonyms = synAnt.first, antonyms = synAnt.second)) ?: s.lookupResult,
        )
    }
}

/**
 * The looked-up entry shown again on the home tab: its star re-read from the active notebook
 * (which the list tab may have changed), or the query looked up anew.
 */
internal fun VocabViewModel.reloadHomeLookup() {
    val state = _ui.value
    when {
        state.lookupResult != null -> _ui.update { s ->
            s.copy(lookupResult = s.lookupResult?.let { r ->
                val saved = savedEntry(r.entry.text)
                r.copy(saved = saved != null, entry = r.entry.copy(id = saved?.id ?: 0L, notebookId = saved?.notebookId ?: 0L))
            })
        }
        !state.lookupLoading -> startLookup()
    }
}

/** The active notebook's saved copy of [text], if the local store holds it. */
internal fun VocabViewModel.savedEntry(text: String): VocabEntry? =
    repo.items.value.firstOrNull { it.text.equals(text.trim(), ignoreCase = true) }

/** Where a starred word goes: the active notebook, else (a locked catalog book) the user's default one. */
private suspend fun VocabViewModel.starTarget(): Long {
    val books = api.listNotebooks(token())
    val active = _ui.value.activeNotebookId
    return (books.firstOrNull { it.id == active && !it.isLocked } ?: books.firstOrNull { it.isDefault })?.id
        ?: throw WordBuddyApi.ApiException(404, "没有可用的生词本")
}

/** Saves the shown lookup into the notebook, on the server and in the local store; the picture stays. */
internal suspend fun VocabViewModel.saveLookupNow() {
    val result = _ui.value.lookupResult ?: return
    if (result.saved) return
    val stored = api.addNotebookWord(token(), starTarget(), result.entry)
    val entry = stored.copy(hasImage = result.entry.hasImage, imageBlob = result.entry.imageBlob)
    repo.cacheEntry(entry)
    _ui.update { s -> if (s.lookupResult?.entry?.text == entry.text) s.copy(lookupResult = LookupResult(entry, true)) else s }
}

/** Stars a related word into the notebook, or unstars it when it is saved already. */
internal fun VocabViewModel.toggleRelatedStar(entry: VocabEntry) {
    viewModelScope.launch {
        runCatching {
            val saved = savedEntry(entry.text)
            if (saved != null) {
                api.deleteWord(token(), saved.id)
                repo.delete(saved.id)
            } else {
                repo.cacheEntry(api.addNotebookWord(token(), starTarget(), entry))
            }
        }.onFailure { e -> _ui.update { it.copy(syncError = e.message ?: "收藏失败") } }
    }
}

/** Gives the shown entry the picture [load] makes; failures show in the image dialog. */
internal fun VocabViewModel.applyLookupImage(load: suspend () -> ByteArray) {
    _ui.update { it.copy(imageBusy = true, imageError = null) }
    viewModelScope.launch {
        runCatching { withContext(Dispatchers.IO) { load() } }
            .onSuccess { bytes ->
                _ui.update { s ->
                    s.copy(imageBusy = false, lookupResult = s.lookupResult?.let { r -> r.copy(entry = r.entry.copy(hasImage = true, imageBlob = bytes)) })
                }
                _ui.value.lookupResult?.entry?.takeIf { it.id > 0 }?.let { repo.cacheEntry(it) }
            }
            .onFailure { e -> _ui.update { it.copy(imageBusy = false, imageError = e.message ?: "配图失败") } }
    }
}

/** An AI picture for [prompt] from the image service. */
internal fun VocabViewModel.generateLookupImage(prompt: String) = applyLookupImage { api.generateImage(prompt) }

/** Saves edited definitions (UpdateDefinitions), then shows the stored entry. */
internal fun VocabViewModel.launchUpdateDefinitions(id: Long, definitions: List<Definition>) {
    viewModelScope.launch { storeDefinitions(id, definitions) }
}

/** Shows the stored copy of word [id] wherever it is on screen, keeping the shown picture. */
internal fun VocabViewModel.syncLookupEntry(id: Long) {
    val stored = repo.getById(id) ?: return
    _ui.update { s ->
        val r = s.lookupResult?.takeIf { it.entry.id == id } ?: return@update s
        s.copy(lookupResult = r.copy(entry = stored.copy(hasImage = r.entry.hasImage || stored.hasImage, imageBlob = r.entry.imageBlob ?: stored.imageBlob)))
    }
}

/** The user's notes on [word] from the server; without them, the user-added ones of [locallySaved]. */
internal fun VocabViewModel.fetchUserNotes(word: String, locallySaved: List<Definition>) {
    viewModelScope.launch {
        val notes = if (token().isBlank()) null else runCatching { withContext(Dispatchers.IO) { api.fetchWordNotes(word, token()) } }.getOrNull()
        if (_ui.value.lookupResult?.entry?.text == word) _lookupNotes.value = notes ?: locallySaved.filter { it.isUserAdded }
    }
}

/** Keeps the user-added, non-blank definitions as [word]'s notes, on the server and, once it took them, here. */
internal fun VocabViewModel.storeUserNotes(word: String, definitions: List<Definition>) {
    viewModelScope.launch {
        runCatching { withContext(Dispatchers.IO) { api.saveWordNotes(definitions, token(), word) } }
            .onSuccess { _lookupNotes.value = definitions.filter { it.isUserAdded && it.meaning.isNotBlank() }.take(20) }
            .onFailure { e ->
                _ui.update { s ->
                    // Nor does a refused note stay on an unsaved lookup's shown definitions.
                    val r = s.lookupResult?.takeIf { it.entry.id <= 0 && it.entry.text == word }
                    s.copy(syncError = e.message ?: "保存失败", lookupResult = r?.copy(entry = r.entry.copy(definitions = r.entry.definitions.filterNot { it.isUserAdded })) ?: s.lookupResult)
                }
            }
    }
}

/** The homophone tips of [word]. */
internal fun VocabViewModel.fetchHomophoneTips(word: String) {
    viewModelScope.launch {
        val tips = runCatching { api.fetchHomophones(word, 20, token()) }.getOrDefault(emptyList())
        if (_ui.value.lookupResult?.entry?.text == word) _homophones.value = tips
    }
}

/** Adds the user's tip [content] to [word], first in the list. */
internal fun VocabViewModel.postHomophoneTip(word: String, content: String) {
    viewModelScope.launch {
        runCatching { withContext(Dispatchers.IO) { api.submitHomophone(token(), word, content) } }
            .onSuccess { tip -> _homophones.update { listOf(tip) + it } }
            .onFailure { e -> _ui.update { it.copy(syncError = e.message ?: "提交失败") } }
    }
}

/** Likes the tip [id], or unlikes it when the user liked it already. */
internal fun VocabViewModel.flipHomophoneLike(id: Long) {
    val tip = _homophones.value.firstOrNull { it.id == id } ?: return
    viewModelScope.launch {
        runCatching { withContext(Dispatchers.IO) { api.likeHomophone(token(), id, !tip.likedByMe) } }
            .onSuccess { next -> _homophones.update { list -> list.map { if (it.id == id) next else it } } }
            .onFailure { e -> _ui.update { it.copy(syncError = e.message ?: "点赞失败") } }
    }
}

/** One page of who liked the tip [id], from [offset]. */
internal suspend fun VocabViewModel.fetchLikersPage(id: Long, offset: Int) =
    withContext(Dispatchers.IO) { api.fetchHomophoneLikers(token(), id, offset) }
