/*
 * Drives the word list tab's notebook features end to end, tapping MainActivity's Compose UI under
 * Robolectric against the stub server. The signed-in test starts from one notebook holding apple,
 * creates 考研, makes it the default, drags it down in the reorder screen, deletes it by long press
 * and then opens the 中考词汇 catalog book. Each step is checked either on the server's notebook
 * order, read through serverNames, or on the activity's VocabViewModel flows. The guest test has
 * no sign-in rule and only checks the starter words. Rule order puts the server first, then the
 * seeded user, then the activity, so the data exists before the app first loads.
 */
package com.vellerio.wordbuddy.list

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.ui.VocabViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11: notebooks: switch, create, reorder, default, delete (not a locked one), and a catalog book that fills in. */
@RunWith(RobolectricTestRunner::class)
class NotebooksTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * Seeds one notebook with a single word, so the list has something to show before any notebook
     * is created.
     */
    @get:Rule(order = 1) val user = SignedInWithWords(server, listOf("apple"))
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the user's notebook names in server order, holding the state's monitor as the seeding
     * rule does while it writes.
     */
    private fun serverNames() = synchronized(server.server.state) { server.server.state.notebooks.of(user.user).map { it.name } }

    @Test
    fun createsReordersSetsDefaultAndDeletesNotebooksAndOpensACatalogBook() {
        compose.openWordList()
        // ViewModelProvider on the activity returns the model the activity's screens already hold,
        // so its flows show what the UI shows.
        val model = ViewModelProvider(compose.activity)[VocabViewModel::class.java]
        compose.waitForText("apple")
        compose.onNodeWithText("新建").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("考研")
        compose.onNodeWithText("确定").performClick()
        // A newly created notebook is expected first in the server's order, not appended.
        compose.await { serverNames().first() == "考研" }
        // The empty-list hint shows the list switched to the new, still empty notebook.
        compose.waitForText("还没有生词，去首页查词并点星星收藏")

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("设为默认生词本").performClick()
        // Waits for the model's notebook list, not the UI, to flag 考研 as the default.
        compose.await { model.notebooks.value.first { it.isDefault }.name == "考研" }
        // In the reorder list, 考研 held and dragged down goes below the next notebook.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("生词本排序").performClick()
        compose.waitForText("长按拖动调整顺序")
        // onLast picks among the several nodes that show the text 考研.
        compose.onAllNodesWithText("考研").onLast().performTouchInput {
            down(center)
            // Holding for 1 000 ms of event time makes the press a long press, which starts the
            // drag.
            advanceEventTime(1_000)
            // Five moves of 0.3 of the row's height give 1.5 rows of travel in all.
            repeat(5) { moveBy(Offset(0f, height * 0.3f)) }
            up()
        }
        // 考研 was at index 0, so index 1 means it now sits just below the notebook that followed
        // it.
        compose.await { serverNames().indexOf("考研") == 1 }
        // The back press has to run on the UI thread; it closes the reorder screen, and the next
        // line waits for its hint to disappear.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForNoText("长按拖动调整顺序")

        // A long press asks to delete a notebook of the user's own; a catalog book is never offered.
        compose.onNodeWithText("高考词汇").performTouchInput { longClick() }
        // Nothing is awaited after the catalog book's long press, so the test settles the UI
        // before checking that no dialog opened.
        compose.waitForIdle()
        assertFalse(compose.exists("删除生词本"))
        // The long press selects no notebook, so 考研 is still the title above its chip.
        compose.onAllNodesWithText("考研").onLast().performTouchInput { longClick() }
        compose.waitForText("删除生词本")
        // Matches only nodes labelled exactly 删除 and takes the last one; the dialog title 删除生词本 is
        // not an exact match.
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.await { "考研" !in serverNames() }

        // Opening a catalog book replaces the list with its words.
        compose.onNodeWithText("中考词汇").performClick()
        compose.waitForText("able")
        compose.waitForText("adj. 能够的；有能力的")
        // Passes once the model holds 60 words and every one of them has a meaning.
        compose.await { model.words.value.size == 60 && model.words.value.all { it.meaning.isNotBlank() } }
    }
}

/** J11: a guest (not signed in) sees the starter words. */
@RunWith(RobolectricTestRunner::class)
class GuestNotebookTest {
    /**
     * Only the server rule is used, so the app starts with no signed-in user.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aGuestSeesTheStarterWords() {
        compose.openWordList()
        compose.waitForText("hello")
        compose.waitForText("world")
        // The starter list is exactly the two words awaited above.
        assertEquals(2, ViewModelProvider(compose.activity)[VocabViewModel::class.java].words.value.size)
    }
}
