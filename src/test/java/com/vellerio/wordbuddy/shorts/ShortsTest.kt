/*
 * These tests cover the short-video feed and the favourites grid against the stub server. The UI
 * test signs in and opens the shorts tab in MainActivity, favourites two clips and removes one
 * from the grid. Each step is checked in ShortsRoutes' per-user favourites and watches lists, read
 * through onServer under the server state's monitor. The other two tests call loadMoreShorts and
 * loadAllFavorites directly from runBlocking, checking that the feed never repeats a clip until
 * the server runs out and that the favourites grid loads every page.
 */
package com.vellerio.wordbuddy.shorts

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.stub.ShortsRoutes
import com.vellerio.wordbuddy.ui.shorts.ShortClip
import com.vellerio.wordbuddy.ui.shorts.ShortFeedItem
import com.vellerio.wordbuddy.ui.shorts.loadAllFavorites
import com.vellerio.wordbuddy.ui.shorts.loadMoreShorts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Reads of ShortsRoutes' lists are made while holding the server state's monitor, the same
     * object the other tests here lock.
     */
    private fun <T> onServer(block: () -> T): T = synchronized(server.server.state) { block() }

    /**
     * This polls the semantics tree for up to 10 s without asserting, so a text that has not
     * appeared yet does not fail the test early.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aSignedInUserPagesTheFeedFavouritesTwoClipsAndUnfavouritesOneInTheGrid() {
        val me = server.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("短视频").performClick()
            waitForText("Break the ice #1")
            compose.onNodeWithText("收藏").performClick()
            compose.waitUntil(10_000) { onServer { ShortsRoutes.favorites[me.userId] } == listOf("c1") }
            // The swipe goes to the pager, the node offering scroll-to-index, and the wait ensures
            // the first clip has left the screen before the second is favourited.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Break the ice #1").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Piece of cake #1").assertExists()
            compose.onNodeWithText("收藏").performClick()
            // The newer favourite comes first on the server: c2, then c1.
            compose.waitUntil(10_000) { onServer { ShortsRoutes.favorites[me.userId] } == listOf("c2", "c1") }

            compose.onNodeWithContentDescription("我的收藏").performClick()
            waitForText("Break the ice #1")
            // This is the first 取消收藏 in the grid. Afterwards Piece of cake (c2) is gone and c1
            // stays, so the grid also lists the newest favourite first.
            compose.onAllNodesWithContentDescription("取消收藏")[0].performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Piece of cake #1").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Break the ice #1").assertExists()
            assertEquals(listOf("c1"), onServer { ShortsRoutes.favorites[me.userId] })
            // Both clips must have been reported as watched, in the order they were viewed.
            compose.waitUntil(10_000) { onServer { ShortsRoutes.watches[me.userId]?.map { it.clipId } } == listOf("c1", "c2") }

            // Back in the feed, the clip unfavourited in the grid is no longer marked.
            compose.onNodeWithContentDescription("返回").performClick()
            waitForText("收藏")
            // Left while it loads, the grid shows no toast.
            assertEquals(0, server.toastsOnLeavingWhileLoading(compose, compose.onNodeWithContentDescription("我的收藏"), compose.onNodeWithContentDescription("返回")))
        }
    }

    @Test
    fun theFeedBringsNoClipTwiceUntilTheServerRunsOut() = runBlocking {
        val token = mutableStateOf(server.signIn().token)
        val feed = mutableStateOf(emptyList<ShortFeedItem>())
        val clips = mutableStateOf(emptyList<ShortClip>())
        // Eight successive loads must together bring every CLIPS id exactly once, in order.
        repeat(8) { loadMoreShorts(feed, clips, WordBuddyApi(), token, mutableStateOf(true)) }
        val ids = feed.value.map { (it as ShortFeedItem.Video).clip.id }
        assertEquals(ShortsRoutes.CLIPS.map { it.first }, ids)
        // With nothing new on the server the known clips come round again, under new keys.
        loadMoreShorts(feed, clips, WordBuddyApi(), token, mutableStateOf(true))
        // A ninth load with nothing new appends the same ids again.
        assertEquals(ids + ids, feed.value.map { (it as ShortFeedItem.Video).clip.id })
        // Every feed item must still have a distinct key, though each clip id now appears twice.
        assertEquals(feed.value.size, feed.value.map { (it as ShortFeedItem.Video).key }.toSet().size)
        // No composition applies these writes here; leave no pending change for the next test's compose.
        Snapshot.sendApplyNotifications()
    }

    @Test
    fun theFavouritesGridLoadsEveryPage() = runBlocking {
        val me = server.signIn()
        // The user gets the first 61 clips as favourites, set straight in the server state.
        val ids = ShortsRoutes.CLIPS.take(61).map { it.first }
        onServer { ShortsRoutes.favorites[me.userId] = ids.toMutableList() }
        // loadAllFavorites supplies the block that withContext runs on Dispatchers.IO. All 61 ids
        // must come back in stored order, so every page is fetched and joined.
        assertEquals(ids, withContext(Dispatchers.IO, loadAllFavorites(WordBuddyApi(), me.token)).map { it.id })
    }
}
