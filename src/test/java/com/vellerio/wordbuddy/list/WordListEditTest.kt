/*
 * Exercises editing the word list of a signed-in user who starts with seven words in one notebook
 * and an empty second notebook, 第二本. One test runs the edits in order: swipe-delete bravo,
 * swipe-move charlie, drag alpha down, bulk-delete all but echo, move the whole notebook, then
 * favourite words from the locked 四级词汇 catalog book. After each edit the server's word order is
 * read through textsOf, and the UI is checked for rows leaving or appearing. Each step depends on
 * the state the previous one left.
 */
package com.vellerio.wordbuddy.list

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: editing the list: swipe to move or delete, bulk delete, drag to reorder, move a whole notebook, favourite from a catalog. */
@RunWith(RobolectricTestRunner::class)
class WordListEditTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * The third argument makes the rule create the empty second notebook, reachable as user.other.
     */
    @get:Rule(order = 1) val user = SignedInWithWords(server, listOf("alpha", "bravo", "charlie", "delta", "echo", "foxtrot", "golf"), "第二本")
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Drags 600 px leftward across the row to uncover its swipe actions, 删除 and 移动到.
     */
    private fun swipe(word: String) = compose.onNodeWithText(word).performTouchInput { swipeLeft(centerX + 200f, centerX - 400f) }

    /** Picks [name] in the open dialog. */
    private fun pick(name: String) = compose.onNode(hasText(name) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun swipesSelectsDragsAndMovesWords() {
        // Non-null only because the rule was given a second notebook name.
        val second = user.other!!
        compose.openWordList()
        compose.waitForText("alpha")

        swipe("bravo")
        compose.onNodeWithText("删除").performClick()
        compose.waitForNoText("bravo")
        swipe("charlie")
        compose.onNodeWithText("移动到").performClick()
        pick("第二本")
        compose.waitForNoText("charlie")
        // The first book keeps its order minus bravo and charlie, and charlie is the only word in
        // the second book.
        compose.await { server.textsOf(user.book) == listOf("alpha", "delta", "echo", "foxtrot", "golf") && server.textsOf(second) == listOf("charlie") }

        // Held and dragged down, alpha goes below delta.
        compose.onNodeWithText("释义alpha").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            // Ten moves of 0.3 row heights drag about three rows, after the 1 000 ms hold that
            // starts the drag.
            repeat(10) { moveBy(Offset(0f, height * 0.3f)) }
            up()
        }
        // Checks only that delta moved to the top and alpha is no longer first, not alpha's exact
        // slot.
        compose.await { server.textsOf(user.book).let { it.first() == "delta" && it.indexOf("alpha") > 0 } }

        // All but echo selected: everything else goes.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("多选").performClick()
        // Select all, then tap echo to deselect it, so the delete takes the other four words.
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("echo").performClick()
        compose.onNodeWithText("删除").performClick()
        // The toolbar's 删除 opens a confirmation, and pick presses the dialog's own 删除.
        pick("删除")
        compose.await { server.textsOf(user.book) == listOf("echo") }
        compose.waitForNoText("golf")

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("整本移动到…").performClick()
        pick("第二本")
        // The moved word goes in above charlie, which was already in the second notebook.
        compose.await { server.textsOf(user.book).isEmpty() && server.textsOf(second) == listOf("echo", "charlie") }
        compose.waitForText("还没有生词，去首页查词并点星星收藏")

        // A locked catalog book: its words are favourited into a notebook of the user's own.
        compose.onNodeWithText("四级词汇").performClick()
        compose.waitForText("abundant")
        // Dismisses the prompt that appears on opening the catalog book, so the rows can be
        // swiped.
        compose.onNodeWithText("知道了").performClick()
        swipe("abundant")
        // The row's bounds give the y coordinate for the tap below.
        val row = compose.onNodeWithText("abundant").fetchSemanticsNode().boundsInRoot
        // Taps 40 px in from the right edge of the screen at the row's height, on the action the
        // swipe revealed.
        compose.onRoot().performTouchInput { click(Offset(width - 40f, row.center.y)) }
        pick("第二本")
        // A favourited word goes to the top of the target notebook.
        compose.await { server.textsOf(second).first() == "abundant" }
        // Selected words of a catalog book are copied, not moved.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("多选").performClick()
        compose.onNodeWithText("acquire").performClick()
        compose.onNodeWithText("收藏到…").performClick()
        pick("第二本")
        // The catalog word is copied to the top of the second notebook.
        compose.await { server.textsOf(second).first() == "acquire" }
    }
}
