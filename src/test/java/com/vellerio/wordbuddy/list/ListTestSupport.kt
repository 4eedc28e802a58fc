package com.vellerio.wordbuddy.list

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.stub.StubNotebook
import com.vellerio.wordbuddy.stub.StubUser
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource

/**
 * A signed-in user whose own notebook holds [words] (the first on top), made before the app starts:
 * order it between the server rule and the activity rule.
 */
class SignedInWithWords(private val server: StubServerRule, private val words: List<String>) : ExternalResource() {
    lateinit var user: StubUser
    lateinit var book: StubNotebook

    override fun before() {
        val session = server.signIn()
        synchronized(server.server.state) {
            user = server.server.state.users.getValue(session.userId)
            book = server.server.state.notebooks.of(user).first()
            words.reversed().forEach { server.server.state.notebooks.addWord(book, JSONObject().put("text", it).put("meaning", "释义$it")) }
        }
    }
}

/** The server's words of [book], in its order. */
fun StubServerRule.textsOf(book: StubNotebook): List<String> = synchronized(server.state) { book.words.map { it.getString("text") } }

/** Waits for [condition], running the main looper's tasks (the model's resumed calls) meanwhile. */
fun AndroidComposeTestRule<*, *>.await(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.waitForNoText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Opens the word list tab. */
fun SemanticsNodeInteractionsProvider.openWordList() {
    onNodeWithText("生词本").performClick()
}

fun SemanticsNodeInteractionsProvider.exists(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
