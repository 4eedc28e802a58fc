/*
 * Checks the active notebook's word list on a user with 78 words in A–Z order. The list opens with
 * a 30-word page. Seeking the letter T moves the window so that earlier words load above, and
 * scrolling up and down fills the whole list in order. The test then hides meanings, reveals one
 * row, and speaks the first word through Robolectric's TextToSpeech shadow. The model's
 * repo.windowStart and words show where the loaded window sits.
 */
package com.vellerio.wordbuddy.list

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.ViewModelProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.ui.VocabViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** J9: the active notebook's word list, paged both ways, sought by letter, meanings hidden and revealed. */
@RunWith(RobolectricTestRunner::class)
class WordListTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * aword1 through zword3: 26 × 3 = 78 words; SignedInWithWords keeps this order with aword1 on
     * top.
     */
    private val words = ('a'..'z').flatMap { c -> (1..3).map { "${c}word$it" } }
    @get:Rule(order = 1) val user = SignedInWithWords(server, words)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pagesBothWaysSeeksALetterHidesAndRevealsMeaningsAndSpeaks() {
        compose.openWordList()
        compose.waitForText("aword1")
        val model = ViewModelProvider(compose.activity)[VocabViewModel::class.java]
        // The first page holds 30 words.
        assertEquals(30, model.words.value.size)

        fun list() = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasContentDescription("朗读")))
        // The seek, made at the top, brings "t" to the top; the words before it come in above.
        compose.onNodeWithContentDescription("字母 T").performClick()
        compose.waitForText("tword1")
        // tword1 is at index 19 × 3 = 57, and the window starts 30 before it, at 27, which is
        // jword1 (9 × 3 = 27), as the next lines check.
        compose.await { model.repo.windowStart == 27 }
        compose.waitForText("tword1")
        assertEquals("jword1", model.words.value.first().text)
        list().performScrollToIndex(0)
        // Scrolling to the top pulls in the words above until the window starts at 0.
        compose.await { model.repo.windowStart == 0 }
        list().performScrollToIndex(model.words.value.lastIndex)
        // Scrolling to the end loads the rest, until all 78 words are held.
        compose.await { model.words.value.size == words.size }
        assertEquals(words, model.words.value.map { it.text })

        list().performScrollToIndex(0)
        compose.waitForText("释义aword1")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("隐藏释义").performClick()
        compose.waitForNoText("释义aword1")
        // Tapping a hidden meaning's placeholder reveals that row's meaning.
        compose.onAllNodesWithContentDescription("释义已隐藏").onFirst().performClick()
        compose.waitForText("释义aword1")

        compose.onAllNodesWithContentDescription("朗读").onFirst().performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test calls the shadow's init listener with SUCCESS itself; the assertion then
        // expects the text of the first row.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("aword1", tts.lastSpokenText)
    }
}
