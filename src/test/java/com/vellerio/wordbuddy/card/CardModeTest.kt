/*
 * Runs the app signed in with a forty-word notebook, card1 to card40, plus a second notebook. It
 * checks card mode: paging by swipe, reading aloud, favouriting into the other notebook, leaving
 * and resuming at the same card, loading more words near the end of those loaded, and the split
 * view. Rules run in order: stub server, signed-in user with words, extra notebook, then the
 * compose rule that launches MainActivity, so all data exists before the app starts.
 */
package com.vellerio.wordbuddy.card

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.list.SignedInWithWords
import com.vellerio.wordbuddy.list.await
import com.vellerio.wordbuddy.list.openWordList
import com.vellerio.wordbuddy.list.textsOf
import com.vellerio.wordbuddy.list.waitForText
import com.vellerio.wordbuddy.ui.VocabViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import com.vellerio.wordbuddy.stub.StubNotebook
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** J12: the notebook's words as cards: page, speak, favourite elsewhere, leave and resume, split view. */
@RunWith(RobolectricTestRunner::class)
class CardModeTest {
    @get:Rule(order = 0) val server = StubServerRule()
    private val words = (1..40).map { "card$it" }
    @get:Rule(order = 1) val user = SignedInWithWords(server, words)
    private lateinit var other: StubNotebook
    /**
     * Creates the second notebook on the server under its state lock, once the signed-in user
     * exists.
     */
    @get:Rule(order = 2) val otherBook = object : ExternalResource() {
        override fun before() {
            other = synchronized(server.server.state) { server.server.state.notebooks.create(user.user, "复习本") }
        }
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Taken from the activity, so it is the screen's own model.
     */
    private fun model() = ViewModelProvider(compose.activity)[VocabViewModel::class.java]

    private fun openCards() {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("卡片模式").performClick()
    }

    @Test
    fun pagesSpeaksFavouritesAndResumesAtTheSameCard() {
        compose.openWordList()
        compose.waitForText("card1")
        openCards()
        // The counter shows 30, not 40: only the first 30 words are loaded at first.
        compose.waitForText("1 / 30")

        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForText("2 / 30")
        compose.onNodeWithText("朗读").performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Finishes the speech engine's start-up by hand; after that, the last spoken text is the
        // current card's word.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("card2", tts.lastSpokenText)

        compose.onNodeWithText("收藏到…").performClick()
        compose.waitForText("收藏到生词本")
        // Limited to the dialog, because the notebook's name may also appear outside it.
        compose.onNode(hasText("复习本") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        // Polls the server's copy of the other notebook until card2 arrives.
        compose.await { server.textsOf(other).contains("card2") }

        compose.onNodeWithContentDescription("返回").performClick()
        // Waits until card state is cleared before reopening.
        compose.await { model().card.value == null }
        openCards()
        // Reopening resumes at card 2, not at card 1.
        compose.waitForText("2 / 30")
    }

    @Test
    fun aCardNearTheEndOfTheLoadedWordsLoadsMore() {
        compose.openWordList()
        compose.waitForText("card1")
        val model = model()
        assertEquals(30, model.words.value.size)
        // Opening the 27th of the 30 loaded words lands near the end, so the remaining ten are
        // fetched.
        compose.runOnUiThread { model.openCard(model.words.value[26].id, true) }
        compose.await { model.words.value.size == 40 }
        compose.waitForText("27 / 40")
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-land")
    fun inSplitViewTheCardPaneShowsTheWordTappedInTheList() {
        compose.openWordList()
        compose.waitForText("1 / 30")
        // Tapping the third word's definition in the list moves the pane to card 3.
        compose.onNodeWithText("释义card3").performClick()
        compose.waitForText("3 / 30")
    }
}
