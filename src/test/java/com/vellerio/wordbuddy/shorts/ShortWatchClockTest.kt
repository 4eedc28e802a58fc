package com.vellerio.wordbuddy.shorts

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.vellerio.wordbuddy.ui.shorts.ShortClip
import com.vellerio.wordbuddy.ui.shorts.ShortVideoPage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The watch clock of a shorts page, on Robolectric's clock: the package is instrumented so its
 * System.currentTimeMillis() follows [ShadowSystemClock]. Its own sandbox, so no stub server here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.vellerio.wordbuddy.ui.shorts"])
class ShortWatchClockTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aWatchOfTwelveSecondsCountsAsCompleted() {
        val reports = mutableListOf<Pair<Long, Boolean>>()
        val active = mutableStateOf(true)
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent { ShortVideoPage(ShortClip("c1", "Break the ice", "", ""), active.value, { ms, done -> reports += ms to done }, {}) }
            }
            for (ms in listOf(11_000L, 12_000L)) {
                compose.waitForIdle()
                ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
                active.value = false
                compose.waitForIdle()
                active.value = true
            }
        }
        // Idling the frames adds a few milliseconds to each watch.
        assertEquals(listOf(11L to false, 12L to true), reports.map { it.first / 1000 to it.second })
    }
}
