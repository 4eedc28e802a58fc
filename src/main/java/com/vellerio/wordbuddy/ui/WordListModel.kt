package com.vellerio.wordbuddy.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.vellerio.wordbuddy.data.BuiltInWordbookSeeder
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.data.SortMode
import com.vellerio.wordbuddy.data.StarterWords
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordFilter
import com.vellerio.wordbuddy.data.WordHead
import com.vellerio.wordbuddy.data.WordHeads
import com.vellerio.wordbuddy.data.WordPage
import com.vellerio.wordbuddy.data.copyNotebookWords
import com.vellerio.wordbuddy.data.createNotebook
import com.vellerio.wordbuddy.data.deleteNotebook
import com.vellerio.wordbuddy.data.deleteNotebookWords
import com.vellerio.wordbuddy.data.fetchNotebookWords
import com.vellerio.wordbuddy.data.listNotebooks
import com.vellerio.wordbuddy.data.moveWordInNotebook
import com.vellerio.wordbuddy.data.moveWords
import com.vellerio.wordbuddy.data.saveNotebookOrder
import com.vellerio.wordbuddy.data.setDefaultNotebook as saveDefaultNotebook
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** Words asked of the server at a time. */
internal const val LIST_PAGE_SIZE = 30
/** Stub rows shown first when a catalog book opens, then the rest in chunks of [HEAD_CHUNK]. */
internal const val HEAD_PREVIEW = 20
internal const val HEAD_CHUNK = 40
/** Words copied per call when a whole notebook is copied or moved. */
private const val COPY_CHUNK = 20

/** A row for a word whose details have not come in yet. */
internal fun WordHead.toStub(notebookId: Long): VocabEntry =
    VocabEntry(id = id, notebookId = notebookId, text = text, isPhrase = isPhrase, ipaUk = ipaUk, ipaUs = ipaUs, sortOrder = sortOrder)

/** The order the list shows in [mode]; null keeps the notebook's own order. */
internal fun listComparator(mode: SortMode): Comparator<VocabEntry>? = when (mode) {
    SortMode.MANUAL -> null
    SortMode.TIME_DESC -> AddedAtDescending<VocabEntry>()
    SortMode.TIME_ASC -> AddedAtAscending<VocabEntry>()
    SortMode.ALPHA -> TextAscending<VocabEntry>()
}

/** The words of [items] that [query] shows, in its order. */
internal fun applyListQuery(items: List<VocabEntry>, query: ListQuery): List<VocabEntry> {
    val q = query.query.trim()
    val shown = items.filter { e ->
        val phrase = e.isPhrase || ' ' in e.text.trim()
        when (query.filter) { WordFilter.ALL -> true; WordFilter.WORDS -> !phrase; WordFilter.PHRASES -> phrase } &&
            (q.isEmpty() || e.text.contains(q, ignoreCase = true))
    }
    return listComparator(query.sortMode)?.let { shown.sortedWith(it) } ?: shown
}

/** Where the A–Z seek for [letter] lands: the first word from it, else the first after it, else the last. */
internal fun seekIndex(items: List<VocabEntry>, letter: Char): Int {
    val l = letter.lowercaseChar()
    fun first(e: VocabEntry) = e.text.trim().firstOrNull()?.lowercaseChar() ?: ' '
    return items.indexOfFirst { first(it) == l }.takeIf { it >= 0 }
        ?: items.indexOfFirst { first(it) > l }.takeIf { it >= 0 }
        ?: items.lastIndex
}

internal fun VocabViewModel.shownWords(): StateFlow<List<VocabEntry>> =
    combine(repo.items, VocabQueryFlow(_ui).distinctUntilChanged()) { items, q -> applyListQuery(items, q) }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

private val ListQuery.sortParam get() = sortMode.name.lowercase()
private val ListQuery.filterParam get() = filter.name.lowercase()

/** The list's start: notebooks on each change of user, and a refresh on each change of the list's query. */
internal fun VocabViewModel.startWordList() {
    viewModelScope.launch { session.map { it.token }.distinctUntilChanged().collect { loadNotebooks() } }
    viewModelScope.launch { VocabQueryFlow(_ui).distinctUntilChanged().drop(1).collect { refreshCurrentList() } }
}

/** Loads the notebooks (a guest's are the starter notebook and the bundled books) and opens the active one. */
internal suspend fun VocabViewModel.loadNotebooks() {
    val token = token()
    val books = if (token.isBlank()) {
        listOf(Notebook(StarterWords.GuestNotebookId, "我的生词本", isDefault = true)) + BuiltInWordbookSeeder.notebooks()
    } else {
        runCatching { api.listNotebooks(token) }.getOrElse { e -> _ui.update { it.copy(error = e.message) }; return }
    }
    _notebooks.value = books
    val current = _ui.value.activeNotebookId
    val saved = settingsStore.loadActiveNotebookId()
    val active = (books.firstOrNull { it.id == current } ?: books.firstOrNull { it.id == saved }
        ?: books.firstOrNull { it.isDefault } ?: books.firstOrNull())?.id ?: return
    if (active == current) refreshCurrentList() else selectNotebook(active)
    prefetchCatalogHeads(viewModelScope, books.filter { it.isSystem && it.id != active && it.id !in headsReady })
}

fun VocabViewModel.selectNotebook(id: Long) {
    listAnchorId = null
    persistActiveNotebook(id)
    repo.openCachedNotebook(id)
    // The query flow sees the new notebook and refreshes it.
    _ui.update { it.copy(activeNotebookId = id, revealedIds = emptySet(), pendingListScroll = 0, error = null) }
}

fun VocabViewModel.refreshCurrentList() {
    // Notebook 0 is none yet: the notebooks are still loading.
    if (_ui.value.activeNotebookId == 0L) return
    val previous = listRefreshJob
    previous?.cancel()
    val generation = ++listRefreshGeneration
    val id = _ui.value.activeNotebookId
    listRefreshJob = viewModelScope.launch { refreshCurrentList(previous, id, generation) }
}

/** A catalog book: its heads first, as stub rows, then their details. */
internal suspend fun VocabViewModel.refreshSystemCatalog(id: Long) {
    if (!loadHeads(id, active = true)) throw IllegalStateException("词库加载失败")
}

/** A user's notebook from its first page; the guest notebook from the starter words. */
internal suspend fun VocabViewModel.refreshUserNotebook(id: Long, generation: Int) {
    if (id == StarterWords.GuestNotebookId) {
        val deleted = settingsStore.guestDeletedStarterWords()
        val starter = StarterWords.entries.filter { it.text.lowercase() !in deleted }
            .mapIndexed { i, e -> e.copy(id = id * 1_000 - (i + 1), notebookId = id, sortOrder = i) }
        val kept = repo.window(id).entries.filter { e -> starter.none { it.id == e.id } }
        repo.applyFirstPage(id, WordPage(kept + starter))
        return
    }
    if (generation != listRefreshGeneration) return
    coroutineScope { refreshNotebook(this, reset = true, token = token(), id = id, prefetchAll = false) }
}

/** A change to the list drops the refresh on its way, whose first page would put the list back as it was. */
private fun VocabViewModel.dropListRefresh() = listRefreshJob?.cancel()

/** Where notebook [id]'s window ends in the notebook: the offset of the page after it. */
private fun VocabViewModel.windowEnd(id: Long) = repo.window(id).let { it.start + it.entries.size }

/** Fetches the page after the notebook's window ([reset]: its first page); false when the call failed or its page was dropped. */
internal suspend fun VocabViewModel.fetchPage(token: String, id: Long, reset: Boolean): Boolean {
    val q = _ui.value.listQuery()
    val offset = if (reset) 0 else windowEnd(id)
    val (page, _) = runCatching { api.fetchNotebookWords(token, id, offset, LIST_PAGE_SIZE, q.sortParam, q.filterParam, q.query) }
        .getOrElse { e -> if (e !is CancellationException) _ui.update { it.copy(error = e.message ?: "加载失败") }; return false }
    // A refresh or a seek that replaced the window meanwhile drops the page asked for the old one.
    if (!reset && windowEnd(id) != offset) return false
    applyFetchedPage(mergeOnly = false, id = id, page = page, fromIndex = 0, reset = reset)
    return true
}

private fun VocabUiState.listQuery() = ListQuery(activeNotebookId, filter, sortMode, query)

/** Whether the store holds every word of notebook [id], so paging and seeking stay local. */
private fun VocabViewModel.holdsWhole(id: Long): Boolean =
    id in headsReady || id == StarterWords.GuestNotebookId || BuiltInWordbookSeeder.isBundledId(id) ||
        repo.window(id).let { it.start == 0 && !it.hasMore }

fun VocabViewModel.loadMoreWords() {
    val id = _ui.value.activeNotebookId
    if (_ui.value.isLoadingList || !repo.hasMore || holdsWhole(id)) return
    _ui.update { it.copy(isLoadingList = true) }
    viewModelScope.launch {
        fetchPage(token(), id, reset = false)
        _ui.update { it.copy(isLoadingList = false) }
    }
}

fun VocabViewModel.loadEarlierWords() {
    val id = _ui.value.activeNotebookId
    val start = repo.windowStart
    if (_ui.value.isLoadingList || start <= 0) return
    _ui.update { it.copy(isLoadingList = true) }
    viewModelScope.launch {
        val from = (start - LIST_PAGE_SIZE).coerceAtLeast(0)
        val q = _ui.value.listQuery()
        runCatching { api.fetchNotebookWords(token(), id, from, start - from, q.sortParam, q.filterParam, q.query) }
            .onSuccess { (page, _) ->
                prependEarlierWords(id, page, from)
                val anchor = words.value.indexOfFirst { it.id == listAnchorId }
                if (anchor >= 0) _ui.update { it.copy(pendingListScroll = anchor) }
            }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "加载失败") } }
        _ui.update { it.copy(isLoadingList = false) }
    }
}

/** Brings the first word from [letter] on to the top: in the held list, or as a window the server picks. */
fun VocabViewModel.seekAlphabetLetter(letter: Char) {
    dropListRefresh()
    val id = _ui.value.activeNotebookId
    if (holdsWhole(id)) {
        val at = seekIndex(words.value, letter)
        if (at >= 0) _ui.update { it.copy(pendingListScroll = at) }
        return
    }
    viewModelScope.launch {
        val q = _ui.value.listQuery()
        runCatching { api.fetchNotebookWords(token(), id, 0, LIST_PAGE_SIZE, q.sortParam, q.filterParam, q.query, letter) }
            .onSuccess { (page, offset) ->
                applyFetchedPage(mergeOnly = false, id = id, page = page, fromIndex = offset, reset = true)
                // The sought word stays on top when the words before it come in.
                listAnchorId = page.items.firstOrNull()?.id
                _ui.update { it.copy(pendingListScroll = 0) }
            }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "加载失败") } }
    }
}

fun VocabViewModel.toggleReveal(id: Long) =
    _ui.update { it.copy(revealedIds = if (id in it.revealedIds) it.revealedIds - id else it.revealedIds + id) }

fun VocabViewModel.toggleHideDefinitions() =
    _ui.update { it.copy(hideDefinitions = !it.hideDefinitions, revealedIds = emptySet()) }

fun VocabViewModel.noteVisibleWord(id: Long, text: String) {
    listAnchorId = id
}

fun VocabViewModel.releaseListAnchor() {
    listAnchorId = null
}

fun VocabViewModel.consumePendingListScroll() = _ui.update { it.copy(pendingListScroll = null) }

fun VocabViewModel.deleteWord(id: Long) {
    dropListRefresh()
    viewModelScope.launch { DeleteWordsTask(listOf(id), this@deleteWord).execute() }
}

fun VocabViewModel.deleteWords(ids: List<Long>) {
    dropListRefresh()
    viewModelScope.launch { DeleteWordsTask(ids, this@deleteWords).execute() }
}

/** Deletes every word of the active notebook but [excludeWordIds]. */
fun VocabViewModel.deleteAllWordsExcept(excludeWordIds: List<Long>) {
    val id = _ui.value.activeNotebookId
    viewModelScope.launch {
        runCatching { api.deleteNotebookWords(id, excludeWordIds, token()) }
            .onSuccess { repo.retainNotebookWords(id, excludeWordIds); refreshCurrentList() }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "删除失败") } }
    }
}

/** Moves the words [ids] of the active notebook to notebook [targetId]. */
fun VocabViewModel.moveWordsTo(ids: List<Long>, targetId: Long) {
    dropListRefresh()
    viewModelScope.launch {
        runCatching { api.moveWords(token(), ids, targetId) }
            .onSuccess { moved -> ids.forEach { repo.delete(it) }; moved.forEach { repo.cacheEntry(it) }; loadNotebookCounts() }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "移动失败") } }
    }
}

/**
 * Copies every word of the active notebook but [excludeWordIds] to notebook [targetId], a chunk at
 * a time with its progress shown; from a notebook of the user's own the words then leave it.
 */
fun VocabViewModel.copyEntireNotebookTo(targetId: Long, excludeWordIds: List<Long>) {
    val source = _notebooks.value.firstOrNull { it.id == _ui.value.activeNotebookId } ?: return
    val title = if (source.isLocked) "正在收藏「${source.name}」" else "正在移动「${source.name}」"
    viewModelScope.launch {
        runCatching {
            var copied = 0
            var total = wordCountInNotebook(source.id) - excludeWordIds.size
            do {
                _ui.update { it.copy(copyProgress = CatalogCopyProgress(title, copied, total)) }
                val page = api.copyNotebookWords(targetId, source.id, excludeWordIds, COPY_CHUNK, token())
                copied += page.added
                total = copied + page.remaining
            } while (page.remaining > 0 && page.added > 0)
            if (!source.isLocked) {
                api.deleteNotebookWords(source.id, excludeWordIds, token())
                moveEntireNotebook(source.id, excludeWordIds)
            }
            repo.forget(targetId)
        }.onFailure { e -> _ui.update { it.copy(error = e.message ?: "操作失败") } }
        _ui.update { it.copy(copyProgress = null) }
        loadNotebookCounts()
        refreshCurrentList()
    }
}

/** Moves the word at [from] of the list to [to], here and on the server. */
fun VocabViewModel.reorderWords(from: Int, to: Int) {
    val id = _ui.value.activeNotebookId
    val word = words.value.getOrNull(from) ?: return
    val start = repo.windowStart
    repo.move(id, from, to)
    if (token().isBlank()) return
    viewModelScope.launch {
        runCatching { api.moveWordInNotebook(token(), id, word.id, start + to) }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "排序失败") } }
    }
}

fun VocabViewModel.setDefaultNotebook(id: Long) {
    viewModelScope.launch {
        runCatching { if (token().isNotBlank()) api.saveDefaultNotebook(token(), id) }
            .onSuccess { _notebooks.update { list -> list.map { it.copy(isDefault = it.id == id) } } }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "设置失败") } }
    }
}

fun VocabViewModel.wordCountInNotebook(id: Long): Int {
    val held = repo.window(id).entries.size
    return if (holdsWhole(id)) held else maxOf(held, _notebooks.value.firstOrNull { it.id == id }?.wordCount ?: 0)
}

/** Creates notebook [name] and opens it; [onDone] gets null, or the server's refusal. */
fun VocabViewModel.createNotebook(name: String, onDone: (String?) -> Unit) {
    viewModelScope.launch {
        runCatching { api.createNotebook(token(), name) }
            .onSuccess { nb -> _notebooks.update { listOf(nb) + it }; selectNotebook(nb.id); onDone(null) }
            .onFailure { e -> onDone(e.message ?: "创建失败") }
    }
}

/** Deletes [notebook]; a locked one is refused. */
fun VocabViewModel.deleteNotebook(notebook: Notebook) {
    if (notebook.isLocked) {
        _ui.update { it.copy(error = "该生词本不可删除") }
        return
    }
    viewModelScope.launch {
        runCatching { api.deleteNotebook(token(), notebook.id) }
            .onSuccess {
                _notebooks.update { list -> list.filter { it.id != notebook.id } }
                repo.forget(notebook.id)
                if (_ui.value.activeNotebookId == notebook.id) {
                    (_notebooks.value.firstOrNull { it.isDefault } ?: _notebooks.value.firstOrNull())?.let { selectNotebook(it.id) }
                }
            }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "删除失败") } }
    }
}

/** Puts the notebooks in the order [ids], here and on the server (PUT /notebooks/order). */
fun VocabViewModel.reorderNotebooks(ids: List<Long>) {
    _notebooks.update { list -> ids.mapNotNull { id -> list.firstOrNull { it.id == id } } + list.filter { it.id !in ids } }
    if (token().isBlank()) return
    viewModelScope.launch {
        runCatching { api.saveNotebookOrder(ids, token()) }.onFailure { e -> _ui.update { it.copy(error = e.message ?: "排序失败") } }
    }
}

/** Reloads the notebooks' word counts from the server. */
private suspend fun VocabViewModel.loadNotebookCounts() {
    if (token().isBlank()) return
    runCatching { api.listNotebooks(token()) }.onSuccess { fresh ->
        _notebooks.update { list -> list.map { nb -> fresh.firstOrNull { it.id == nb.id }?.let { nb.copy(wordCount = it.wordCount) } ?: nb } }
    }
}

/** Heads of notebook [id] from their source, applied to the store; false when none could be had. */
internal suspend fun VocabViewModel.loadHeads(id: Long, active: Boolean): Boolean {
    if (!active && id in headsReady) return true
    val notebook = _notebooks.value.firstOrNull { it.id == id }
    val heads = loadHeadsFromSource(id, token().ifBlank { null }, notebook) ?: return false
    loadHeads(id, notebook, heads)
    return true
}

/** A bundled book: its shipped entries, stub rows first. */
internal suspend fun VocabViewModel.applyBundledProgressive(id: Long) {
    val packed = BuiltInWordbookSeeder.load(getApplication<Application>(), id) ?: return
    applyStubsProgressive(id, packed.heads)
    var from = 0
    while (from < packed.entries.size) {
        val end = minOf(from + HEAD_CHUNK, packed.entries.size)
        applyBundledPage(mergeOnly = true, fromIndex = 0, id = id, page = WordPage(packed.entries.subList(from, end)), reset = false)
        from = end
        yieldIfShown(id)
    }
}

/** A server catalog book shipped with the app too: the server's heads, the shipped details. */
internal suspend fun VocabViewModel.applyPackagedCatalogProgressive(id: Long, slug: String, heads: WordHeads) {
    val packed = BuiltInWordbookSeeder.loadBySlug(getApplication<Application>(), slug) ?: return applyHeadsProgressive(id, heads)
    applyStubsProgressive(id, heads)
    val entries = alignedEntries(heads, indexByText(packed), packed, id)
    entries.chunked(HEAD_CHUNK).forEach { chunk ->
        applyBundledPage(mergeOnly = true, fromIndex = 0, id = id, page = WordPage(chunk), reset = false)
        yieldIfShown(id)
    }
}

/** Any other notebook by its heads: stub rows, then the details a page at a time from the server. */
internal suspend fun VocabViewModel.applyHeadsProgressive(id: Long, heads: WordHeads) {
    applyStubsProgressive(id, heads)
    var offset = 0
    while (offset < heads.items.size) {
        val (page, _) = runCatching { api.fetchNotebookWords(token(), id, offset, LIST_PAGE_SIZE, "manual", "all", "") }.getOrNull() ?: return
        if (page.items.isEmpty()) return
        applyFetchedPage(mergeOnly = true, id = id, page = page, fromIndex = 0, reset = false)
        offset += page.items.size
    }
}

/**
 * The stub rows of [heads], each with the details kept for it: the first time a screenful, then the
 * rest a chunk at a time; once the heads were ready, all at once.
 */
private suspend fun VocabViewModel.applyStubsProgressive(id: Long, heads: WordHeads) {
    val size = heads.items.size
    if (id in headsReady) {
        repo.applyFirstPage(id, WordPage(allStubs(heads.items, id).map(repo::saved)))
        return
    }
    val previewEnd = minOf(HEAD_PREVIEW, size)
    repo.applyFirstPage(id, WordPage(previewStubs(heads.items, previewEnd, id).map(repo::saved), hasMore = previewEnd < size))
    var from = previewEnd
    while (from < size) {
        yieldIfShown(id)
        val end = minOf(from + HEAD_CHUNK, size)
        repo.applyNextPage(id, WordPage(headChunk(heads.items, from, end, id).map(repo::saved), hasMore = end < size))
        from = end
    }
    headsReady += id
}

/** Lets the list draw what came in so far, when notebook [id] is the one on screen; others fill in at once. */
private suspend fun VocabViewModel.yieldIfShown(id: Long) {
    if (id == _ui.value.activeNotebookId) yield()
}

/** Keeps the details of [entries] in the store, off the caller's path. */
internal fun VocabViewModel.dbPersistAsync(entries: List<VocabEntry>) {
    viewModelScope.launch { repo.persist(entries) }
}

fun VocabViewModel.setSortMode(mode: SortMode) = _ui.update { it.copy(sortMode = mode) }

/** The notebook reorder list, over the tabs. */
data object NotebookOrder : Overlay()
