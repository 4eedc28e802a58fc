/*
 * Checks the word list's rules at two levels. NotebookWordStore and the list-query helpers are
 * tested on hand-built entries; WordBuddyApi's seek, bulk delete and locked-notebook calls are
 * tested against the stub server. The store test feeds a seek window, a next page and two earlier
 * pages with overlaps, and expects each id once, in order. The server test uses a signed-in user
 * whose notebook holds Kiwi, apple, banana split, Cherry and date.
 */
package com.vellerio.wordbuddy.list

import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.NotebookWordStore
import com.vellerio.wordbuddy.data.SortMode
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.WordFilter
import com.vellerio.wordbuddy.data.WordPage
import com.vellerio.wordbuddy.data.deleteNotebook
import com.vellerio.wordbuddy.data.deleteNotebookWords
import com.vellerio.wordbuddy.data.fetchNotebookWords
import com.vellerio.wordbuddy.data.listNotebooks
import com.vellerio.wordbuddy.ui.ListQuery
import com.vellerio.wordbuddy.ui.applyListQuery
import com.vellerio.wordbuddy.ui.seekIndex
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the word list rests on: paging without duplicates, the A–Z seek, sorting, bulk-delete exclusions, locked books. */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val user = SignedInWithWords(server, listOf("Kiwi", "apple", "banana split", "Cherry", "date"))

    /**
     * The added time defaults to the id, so time order follows id order unless at is given.
     */
    private fun e(id: Long, text: String, at: Long = id) = VocabEntry(id = id, notebookId = 1, text = text, addedAtMillis = at)
    /**
     * Pages of placeholder words named w plus the id, each saying more pages follow.
     */
    private fun page(vararg ids: Long) = WordPage(ids.map { e(it, "w$it") }, hasMore = true)

    @Test
    fun pagesDownAndUpHoldEachWordOnceInTheNotebooksOrder() {
        val store = NotebookWordStore()
        store.openCachedNotebook(1)
        // The seek window places ids 5 to 7 from index 4.
        store.applySeekWindow(1, page(5, 6, 7), fromIndex = 4)
        // The next page repeats 7; the store keeps one copy.
        store.applyNextPage(1, page(7, 8))
        // Earlier pages overlap at 5 and start at index 2, then at 0.
        store.prependEarlier(1, page(3, 4, 5), start = 2)
        store.prependEarlier(1, page(1, 2), start = 0)
        assertEquals((1L..8L).toList(), store.items.value.map { it.id })
        // After the page that starts at 0 is prepended, the window starts at 0.
        assertEquals(0, store.windowStart)
        // Merging replaces the text of id 4 in place.
        store.mergeDetails(1, WordPage(listOf(e(4, "four"))))
        // Keeping ids 4 and 8 drops every other word.
        store.retainNotebookWords(1, listOf(4, 8))
        assertEquals(listOf("four", "w8"), store.items.value.map { it.text })
    }

    @Test
    fun seekAndSortFollowTheWordsFirstLetterCaseAndTime() {
        val words = listOf(e(1, "Kiwi", at = 30), e(2, "apple", at = 10), e(3, "banana split", at = 50), e(4, "Cherry", at = 20))
        fun q(sort: SortMode, filter: WordFilter = WordFilter.ALL, text: String = "") = applyListQuery(words, ListQuery(1, filter, sort, text)).map { it.text }
        // Alphabetic order ignores case, so Cherry falls between banana split and Kiwi.
        assertEquals(listOf("apple", "banana split", "Cherry", "Kiwi"), q(SortMode.ALPHA))
        // Newest first by added time: 50, 30, 20, then 10.
        assertEquals(listOf("banana split", "Kiwi", "Cherry", "apple"), q(SortMode.TIME_DESC))
        assertEquals(listOf("apple", "Cherry", "Kiwi", "banana split"), q(SortMode.TIME_ASC))
        // WORDS drops the two-word entry; PHRASES keeps only that entry.
        assertEquals(listOf("Kiwi", "apple", "Cherry"), q(SortMode.MANUAL, WordFilter.WORDS))
        assertEquals(listOf("banana split"), q(SortMode.MANUAL, WordFilter.PHRASES))
        // Text search ignores case: PP matches apple.
        assertEquals(listOf("apple"), q(SortMode.MANUAL, text = "PP"))
        val sorted = applyListQuery(words, ListQuery(1, WordFilter.ALL, SortMode.ALPHA, ""))
        // Seek gives the index of the first word starting with the letter, in any case: C is at 2.
        assertEquals(2, seekIndex(sorted, 'C'))
        // No word starts with d, so seek lands on the next word, Kiwi at 3; z, past every word,
        // also gives 3, the last index.
        assertEquals(3, seekIndex(sorted, 'd'))
        assertEquals(3, seekIndex(sorted, 'z'))
    }

    @Test
    fun theServerSeeksPagesAndBulkDeletesButExclusionsAndRefusesLockedBooks() = runBlocking {
        val api = WordBuddyApi()
        // The token is found in the server's session map by the user's id.
        val token = server.server.state.sessions.entries.first { it.value == user.user.id }.key
        val own = user.book.id
        // Seeking letter c in alphabetic order with a page of 2 returns offset 2, after apple and
        // banana split.
        val (page, offset) = api.fetchNotebookWords(token, own, 0, 2, "alpha", "all", "", letter = 'c')
        assertEquals(2, offset)
        assertEquals(listOf("Cherry", "date"), page.items.map { it.text })
        assertEquals(true, page.hasMore)

        // The ids to keep are read under the server state's lock.
        val keep = synchronized(server.server.state) { user.book.words.filter { it.getString("text") in setOf("apple", "date") }.map { it.getLong("id") } }
        // Bulk delete removes every word except the excluded ids: 5 minus 2 gives 3 deleted.
        assertEquals(3, api.deleteNotebookWords(own, keep, token))
        assertEquals(listOf("apple", "date"), server.textsOf(user.book))

        // Takes the first locked notebook the server lists.
        val catalog = api.listNotebooks(token).first { it.isLocked }
        val refused = assertThrows(WordBuddyApi.ApiException::class.java) { runBlocking { api.deleteNotebook(token, catalog.id) } }
        assertEquals(403, refused.status)
        assertEquals("该生词本不可删除", refused.message)
        // A bulk delete on a locked notebook also throws, even with nothing excluded.
        assertThrows(WordBuddyApi.ApiException::class.java) { runBlocking { api.deleteNotebookWords(catalog.id, emptyList(), token) } }
        // Four locked notebooks remain after both refusals.
        assertEquals(4, api.listNotebooks(token).count { it.isLocked })
    }
}
