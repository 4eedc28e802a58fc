/*
 * These tests cover the home tab's word lookup in MainActivity against the stub server, as a user
 * signed in by an inline rule that runs before the activity launches. Helpers type and submit a
 * query, star the shown word, and read the user's default notebook on the server under the state's
 * monitor. Assertions read the activity's VocabViewModel, resolved through ViewModelProvider. The
 * tests cover definitions and speech in the chosen accent, empty and unknown queries, starring and
 * unstarring (synced to the server and the local repo), a guest's refusals, related-word stars,
 * notes and edited meanings, the note limit, homophone tips with likes, and mnemonic pictures.
 */
package com.vellerio.wordbuddy.ui.lookup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchWordNotes
import com.vellerio.wordbuddy.data.saveWordNotes
import com.vellerio.wordbuddy.ui.VocabViewModel
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Jobs J4–J8: the home tab's word lookup, as a signed-in user (and a guest), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LookupScreenTest {
    @get:Rule(order = 0) val server = StubServerRule()
    lateinit var session: UserSession
    /**
     * Order 1 sets session after the server starts and before the compose rule launches
     * MainActivity, so the app starts signed in.
     */
    @get:Rule(order = 1) val signedIn = object : ExternalResource() {
        override fun before() { session = server.signIn("小明") }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The model is resolved from the activity's ViewModelStore on each access, so it is the
     * instance stored there rather than a new one.
     */
    private val model get() = ViewModelProvider(compose.activity)[VocabViewModel::class.java]
    private val entry get() = model.ui.value.lookupResult?.entry

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each poll idles compose first so a posted toast can land; only an exact text match ends the
     * wait.
     */
    private fun waitForToast(text: String) = compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun lookUp(word: String) {
        // The field is cleared first so an earlier query's text is not joined to the new word.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(word)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    private fun lookUpHello() {
        lookUp("hello")
        waitFor("你好；喂")
    }

    private fun star() {
        compose.onNodeWithContentDescription("加入生词本").performClick()
        // This waits on the model's saved flag, so the server round trip has finished before the
        // next step.
        compose.waitUntil(10_000) { model.ui.value.lookupResult?.saved == true }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * This returns the text of every word in the user's default notebook, read while holding the
     * server state's monitor.
     */
    private fun serverWords(): List<String> = synchronized(server.server.state) {
        val nb = server.server.state.notebooks
        val user = server.server.state.users.getValue(session.userId)
        nb.books.getValue(nb.defaultOf(user)).words.map { it.getString("text") }
    }

    @Test
    fun lookUpShowsDefinitionsPhoneticsExampleRelatedWordsAndSpeaksInTheChosenAccent() {
        lookUpHello()
        compose.onNodeWithText("UK [həˈləʊ]").assertExists()
        compose.onNodeWithText("US [həˈloʊ]").assertExists()
        compose.onNodeWithText("Hello, how are you?").assertExists()
        compose.onNodeWithText("你好，你最近怎么样？").assertExists()
        waitFor("近义词")
        compose.onNodeWithText("help").assertExists()
        tap("近义词")
        compose.onNodeWithText("greeting").assertExists()

        // UK is registered as available so the shadow engine accepts it, and currentLanguage can
        // be checked below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        tap("UK")
        assertEquals(Accent.UK, model.ui.value.settings.accent)
        compose.onNodeWithContentDescription("发音").performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not finish initialising by itself; reporting SUCCESS here is what
        // lets the pending speech go out.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", tts.lastSpokenText)
        assertEquals(Locale.UK, tts.currentLanguage)
        tap("朗读")
        assertEquals("Hello, how are you?", tts.lastSpokenText)
    }

    @Test
    fun anEmptyQueryDoesNothingAndAnUnknownWordShowsTheScreensError() {
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
        // An empty query starts no loading and keeps the placeholder hint.
        assertFalse(model.ui.value.lookupLoading)
        compose.onNodeWithText("搜索单词，查看音标、释义和例句。").assertExists()
        lookUp("qwertyzz")
        waitFor("没有找到单词“qwertyzz”")
        assertNull(model.ui.value.lookupResult)
    }

    @Test
    fun starSavesTheWordIntoTheNotebookAndUnstarRemovesIt() {
        lookUpHello()
        star()
        val id = entry!!.id
        assertEquals(listOf("hello"), serverWords())
        // The starred word exists locally under the entry's id, and unstarring must remove it both
        // there and on the server.
        assertNotNull(model.repo.getById(id))
        compose.onNodeWithContentDescription("移出生词本").performClick()
        compose.waitUntil(10_000) { model.ui.value.lookupResult?.saved == false }
        assertEquals(emptyList<String>(), serverWords())
        assertNull(model.repo.getById(id))
    }

    @Test
    fun aGuestsStarAndNoteAreRefusedWithTheServersMessage() {
        // Signing out happens on the UI thread, so the lookup that follows runs as a guest.
        compose.runOnUiThread { model.signOut() }
        // Not one of a guest's starter words.
        lookUp("help")
        waitFor("Can you help me carry this box?")
        compose.onNodeWithContentDescription("加入生词本").performClick()
        waitForToast("请先登录")
        // Resetting makes the second wait need a new toast, not the one from the star.
        ShadowToast.reset()
        tap("编辑释义")
        compose.onNodeWithContentDescription("写下你的释义…").performTextInput("打招呼用语")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("保存").performClick()
        waitForToast("请先登录")
        compose.onNodeWithText("我的补充").assertDoesNotExist()
    }

    @Test
    fun aRelatedWordsStarTurnsOnWhenTapped() {
        lookUpHello()
        waitFor("近义词")
        // Each related word has its own star, whose description carries the word; scrolling brings
        // it on screen first.
        compose.onNodeWithContentDescription("加入生词本：help").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("移出生词本：help")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("help"), serverWords())
    }

    @Test
    fun notesAndEditedMeaningsAreSavedOnTheServer() {
        lookUpHello()
        star()
        tap("编辑释义")
        compose.onNodeWithContentDescription("释义 1").performTextClearance()
        compose.onNodeWithContentDescription("释义 1").performTextInput("你好")
        compose.onNodeWithContentDescription("写下你的释义…").performTextInput("打招呼用语")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("保存").performClick()
        waitFor("打招呼用语")
        compose.onNodeWithText("我的补充").assertExists()
        // This polls the first definition's meaning in the server's stored copy until the save has
        // landed.
        compose.waitUntil(10_000) {
            synchronized(server.server.state) {
                server.server.state.notebooks.findWord(server.server.state.users.getValue(session.userId), entry!!.id)
                    .second.getJSONArray("definitions").getJSONObject(0).getString("meaning") == "你好"
            }
        }
        val notes = runBlocking { WordBuddyApi().fetchWordNotes("hello", session.token) }
        // Only the user-added note comes back from fetchWordNotes; the edited dictionary meaning
        // is not among them.
        assertEquals(listOf(Definition("n.", "打招呼用语", isUserAdded = true)), notes)
    }

    @Test
    fun savedNotesFollowTheDictionarySensesAndAtMostTwentyNonBlankOnesAreSent() {
        val api = WordBuddyApi()
        // The list holds 25 user notes, one blank user note, and one dictionary sense. Only 注1–注20
        // are stored, so the blank and non-user ones are dropped and the rest capped at 20.
        val many = (1..25).map { Definition("n.", "注$it", isUserAdded = true) } +
            Definition("n.", " ", isUserAdded = true) + Definition("v.", "词典义")
        runBlocking { api.saveWordNotes(many, session.token, "hello") }
        val stored = api.fetchWordNotes("hello", session.token)
        assertEquals((1..20).map { "注$it" }, stored.map { it.meaning })

        runBlocking { api.saveWordNotes(listOf(Definition("adj.", "我的笔记", isUserAdded = true)), session.token, "hello") }
        lookUp("hello")
        waitFor("我的笔记")
        tap("编辑释义")
        // The editor lists the two dictionary senses first, then the saved note, three fields in
        // total.
        listOf("你好；喂", "招呼，问候", "我的笔记").forEachIndexed { i, meaning ->
            compose.onNodeWithContentDescription("释义 ${i + 1}").assert(hasText(meaning))
        }
        compose.onNodeWithContentDescription("释义 4").assertDoesNotExist()
    }

    @Test
    fun homophoneTipsCanBeAddedLikedAndTheirLikersListed() {
        lookUpHello()
        tap("编辑释义")
        compose.onNodeWithContentDescription("写下你的谐音助记…").performTextInput("哈喽：喝了")
        compose.onNodeWithText("保存").performClick()
        waitFor("哈喽：喝了")
        compose.onNodeWithText("谐音助记").assertExists()
        compose.onNodeWithContentDescription("点赞").performScrollTo().performClick()
        // The single tip's likedByMe must flip and its count reach 1.
        compose.waitUntil(10_000) { model.homophones.value.single().likedByMe }
        assertEquals(1, model.homophones.value.single().likeCount)
        // Tapping the count opens the likers list, which names the signed-in user.
        tap("1 人点赞")
        waitFor("点赞：小明")
        compose.onNodeWithContentDescription("取消点赞").performScrollTo().performClick()
        compose.waitUntil(10_000) { !model.homophones.value.single().likedByMe }
    }

    @Test
    fun mnemonicPictureIsBundledPickedFromTheGalleryOrMadeByTheGenerator() {
        val app = compose.activity.application
        // hello's bundled picture must become the entry's image as soon as it is looked up.
        val bundled = app.assets.open("mnemonic/hello.png").use { it.readBytes() }
        lookUpHello()
        assertArrayEquals(bundled, entry!!.imageBlob)
        compose.onNodeWithContentDescription("记忆图").assertExists()

        val uri = Uri.parse("content://test.gallery/cat")
        // The gallery URI is backed by cat.png's bytes, so choosing it gives a picture that
        // differs from the bundled one.
        shadowOf(app.contentResolver).registerInputStream(uri, app.assets.open("mnemonic/cat.png"))
        tap("AI 助记配图")
        compose.onNodeWithText("从相册选择").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The picker's result is fed back as RESULT_OK with the URI, as the gallery would return
        // it.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // This waits until the image has changed and the model is no longer busy, so the picked
        // bytes are final.
        compose.waitUntil(10_000) { entry?.imageBlob?.contentEquals(bundled) == false && !model.ui.value.imageBusy }
        val picked = entry!!.imageBlob!!

        tap("AI 助记配图")
        compose.onNodeWithText("AI 生成").performClick()
        compose.waitUntil(10_000) { entry?.imageBlob?.contentEquals(picked) == false && !model.ui.value.imageBusy }
        // Bytes 1 to 3 of the generated image must spell "PNG", the text part of the PNG file
        // signature.
        assertTrue(entry!!.imageBlob!!.copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        compose.waitForIdle()
        // After generating, the image-option menu is gone.
        compose.onNodeWithText("AI 生成").assertDoesNotExist()
    }
}
