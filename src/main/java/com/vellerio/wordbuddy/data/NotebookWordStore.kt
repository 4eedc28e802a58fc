package com.vellerio.wordbuddy.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The local store of notebook words, in memory: for each notebook the window of its words the app
 * holds (from [Window.start] in the notebook's order on), and [items], the window of the notebook
 * on screen. Called on the main thread.
 */
class NotebookWordStore {
    /** A notebook's held words; [hasMore] when the notebook goes on after them. */
    data class Window(val entries: List<VocabEntry> = emptyList(), val start: Int = 0, val hasMore: Boolean = false)

    private val windows = mutableMapOf<Long, Window>()
    /** Words whose details came in, kept by id so a notebook shown again as stub rows fills in at once. */
    private val saved = mutableMapOf<Long, VocabEntry>()
    private var shownId: Long? = null
    private val _items = MutableStateFlow<List<VocabEntry>>(emptyList())
    val items: StateFlow<List<VocabEntry>> = _items

    /** Whether the shown notebook has words after its window. */
    val hasMore: Boolean get() = shown().hasMore

    /** Where the shown window starts in its notebook; above 0, earlier words can be loaded. */
    val windowStart: Int get() = shown().start

    fun window(id: Long): Window = windows[id] ?: Window()

    private fun shown() = shownId?.let { window(it) } ?: Window()

    private fun put(id: Long, w: Window) {
        windows[id] = w
        if (id == shownId) _items.value = w.entries
    }

    /** Shows notebook [id] with what the store already holds of it. */
    fun openCachedNotebook(id: Long) {
        shownId = id
        _items.value = window(id).entries
    }

    fun applyFirstPage(id: Long, page: WordPage) = put(id, Window(page.items.distinctBy { it.id }, 0, page.hasMore))

    fun applyNextPage(id: Long, page: WordPage) {
        val w = window(id)
        val have = w.entries.mapTo(HashSet()) { it.id }
        put(id, w.copy(entries = w.entries + page.items.filter { it.id !in have }, hasMore = page.hasMore))
    }

    /** Replaces the window with [page], which starts at [fromIndex] of the notebook. */
    fun applySeekWindow(id: Long, page: WordPage, fromIndex: Int) = put(id, Window(page.items.distinctBy { it.id }, fromIndex, page.hasMore))

    /** Puts [page], which starts at [start] of the notebook, before the window. */
    fun prependEarlier(id: Long, page: WordPage, start: Int) {
        val w = window(id)
        val have = w.entries.mapTo(HashSet()) { it.id }
        put(id, w.copy(entries = page.items.filter { it.id !in have } + w.entries, start = start))
    }

    /** Fills in held words with the details in [page], in place. */
    fun mergeDetails(id: Long, page: WordPage) {
        val byId = page.items.associateBy { it.id }
        val w = window(id)
        put(id, w.copy(entries = w.entries.map { byId[it.id] ?: it }))
    }

    /** Keeps the details of [entries]. */
    fun persist(entries: List<VocabEntry>) = entries.forEach { saved[it.id] = it }

    /** [stub] with the details kept for it, if any. */
    fun saved(stub: VocabEntry): VocabEntry = saved[stub.id] ?: stub

    fun getById(id: Long): VocabEntry? = windows.values.firstNotNullOfOrNull { w -> w.entries.firstOrNull { it.id == id } }

    fun delete(id: Long) {
        saved.remove(id)
        windows.filterValues { w -> w.entries.any { it.id == id } }.forEach { (nb, w) -> put(nb, w.copy(entries = w.entries.filter { it.id != id })) }
    }

    /** Keeps [entry] in its notebook's window: in place when held, else at the top of a window that starts there. */
    fun cacheEntry(entry: VocabEntry) {
        val w = window(entry.notebookId)
        val at = w.entries.indexOfFirst { it.id == entry.id }
        when {
            at >= 0 -> put(entry.notebookId, w.copy(entries = w.entries.toMutableList().also { it[at] = entry }))
            w.start == 0 -> put(entry.notebookId, w.copy(entries = listOf(entry) + w.entries))
        }
    }

    fun updateDefinitions(id: Long, definitions: List<Definition>) {
        getById(id)?.let { cacheEntry(it.copy(definitions = definitions)) }
    }

    /** Keeps only the words [keepIds] of notebook [notebookId] (the rest left it). */
    fun retainNotebookWords(notebookId: Long, keepIds: List<Long>) {
        val w = window(notebookId)
        put(notebookId, w.copy(entries = w.entries.filter { it.id in keepIds }))
    }

    /** Moves the held word at [from] to [to] within notebook [id]'s window. */
    fun move(id: Long, from: Int, to: Int) {
        val list = window(id).entries.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        put(id, window(id).copy(entries = list))
    }

    /** Forgets notebook [id]'s words. */
    fun forget(id: Long) {
        windows.remove(id)
        if (id == shownId) _items.value = emptyList()
    }
}
