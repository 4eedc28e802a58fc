/*
 * Tests the camera lens screen. The test hands in recognised text through CameraFrames.hand, and
 * the screen must translate English blocks only after the scene has stayed the same for 800 ms. It
 * must then pin that translation, skip non-English blocks and show at most eight. Before each
 * test, camera permission is granted and ML Kit is started; lens launches MainActivity, opens the
 * lens from the header and closes the scenario when its block ends.
 */
package com.vellerio.wordbuddy.lens

import android.Manifest
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import androidx.camera.mlkit.vision.CameraFrames
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.text.Text
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LensTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Before
    fun cameraAndRecogniser() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        // ML Kit's start-up provider, which the system runs once per process and Robolectric leaves out.
        MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext())
    }

    /** What the recogniser reads in one camera frame: one block per text, one under another. */
    private fun frame(vararg texts: String) = Text(
        texts.joinToString("\n"),
        texts.mapIndexed { i, t -> Text.TextBlock(t, Rect(10, 100 + i * 40, 200, 130 + i * 40), emptyList<Point>(), "en", Matrix(), emptyList<Text.Line>()) },
    )

    /**
     * Counts matching nodes without asserting, so zero is a valid result.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** The app as it starts, with the lens opened from the home header. */
    private fun lens(block: () -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("智能镜头").performClick()
            compose.waitForIdle()
            block()
        }

    @Test
    fun textHeldSteadyInFrontOfTheLensShowsItsTranslationAndBackLeaves() {
        lens {
            compose.onNodeWithText("智能镜头").assertExists()
            // Two identical frames 850 ms apart, longer than the 800 ms the scene must hold, so
            // the second frame leads to a translation.
            CameraFrames.hand(frame("Abundant"))
            Thread.sleep(850)
            CameraFrames.hand(frame("Abundant"))
            compose.waitUntil(10_000) { count("丰富的") == 1 }
            compose.onNodeWithText("翻译已固定，挪开镜头再扫下一处").assertExists()
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForIdle()
            // Back closes the lens and the header's lens button is shown again.
            compose.onNodeWithText("智能镜头").assertDoesNotExist()
            compose.onNodeWithContentDescription("智能镜头").assertExists()
        }
    }

    @Test
    fun aSceneIsTranslatedOnlyAfter800msStableAndAtMostEightEnglishBlocks() {
        lens {
            // One Chinese block followed by nine English ones, ten blocks in all.
            val texts = arrayOf("你好世界") + (1..9).map { "Abundant $it" }
            CameraFrames.hand(frame(*texts))
            // Frames at 0 and 400 ms are too close, so 700 ms after the first frame nothing is
            // translated yet.
            Thread.sleep(400)
            CameraFrames.hand(frame(*texts))
            Thread.sleep(300)
            compose.waitForIdle()
            assertEquals(0, count("丰富的"))
            Thread.sleep(200)
            // The third frame comes about 900 ms after the first, past the 800 ms mark.
            CameraFrames.hand(frame(*texts))
            // The Chinese block is skipped, so the eight picked are all English.
            compose.waitUntil(10_000) { count("丰富的") > 0 }
            // Nine English blocks are seen, but only eight translations are shown.
            assertEquals(8, count("丰富的"))
        }
    }
}
