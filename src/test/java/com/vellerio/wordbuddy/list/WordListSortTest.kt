/*
 * Checks that changing the sort order while the list holds two pages keeps every word exactly
 * once, in the new order. The notebook is seeded with 71 words in reverse alphabetical order, and
 * the list is scrolled until a second page is loaded. The test then switches to A–Z while the
 * server is held, lets the new first page be posted but not yet run, and asks for the next page of
 * the old window. After loading the rest, the model's words must equal the sorted list.
 */
package com.vellerio.wordbuddy.list

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.ViewModelProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.ui.loadMoreWords
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9: a sort change while two pages are held keeps every word, in the new order. */
@RunWith(RobolectricTestRunner::class)
class WordListSortTest {
    @get:Rule(order = 0) val server = StubServerRule()
    // 71 words, the reverse of their A–Z order.
    private val words = ('a'..'x').flatMap { c -> (1..3).map { "${c}word$it" } }.take(71).reversed()
    @get:Rule(order = 1) val user = SignedInWithWords(server, words)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNextPageAskedForTheReplacedWindowIsDropped() {
        compose.openWordList()
        // Waits for xword2, the notebook's top word.
        compose.waitForText(words.first())
        val model = ViewModelProvider(compose.activity)[VocabViewModel::class.java]
        // Finds the word list as the scrollable node with a 朗读 (speak) button among its
        // descendants, which sets it apart from other scrollable nodes.
        fun list() = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasContentDescription("朗读")))
        // Scrolling to index 29, the 30th row, makes the list load a second page, giving the 60
        // words awaited next.
        list().performScrollToIndex(29)
        compose.await { model.words.value.size == 60 }

        // While the test holds the server state's monitor, the re-sort request it triggers cannot
        // be answered until the block ends.
        synchronized(server.server.state) {
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("按字母").performClick()
            compose.waitForIdle()
        }
        // The new first page is answered; before it is applied, the list asks for the page after its old window.
        val main = shadowOf(Looper.getMainLooper())
        // Sleeps in 10 ms steps, up to about 5 s, while the main looper is idle, which ends once
        // the server's answer has been queued there.
        repeat(500) { if (main.isIdle) Thread.sleep(10) }
        // Called before the looper runs that queued answer, so this next-page request is made for
        // the old window.
        model.loadMoreWords()
        compose.await { !model.ui.value.isLoadingList }
        // Three scrolls to the end page in the rest, with each load finished before the next
        // scroll.
        repeat(3) {
            list().performScrollToIndex(model.words.value.lastIndex)
            compose.await { !model.ui.value.isLoadingList }
        }
        // An exact comparison shows no word was dropped or repeated across the change.
        assertEquals(words.sorted(), model.words.value.map { it.text })
    }
}
