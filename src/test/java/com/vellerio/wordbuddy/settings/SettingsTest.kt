/*
 * These are Robolectric UI tests of the settings page and the app-update flow, each run against a
 * stub server whose rule is ordered ahead of the compose rule. SettingsTest mounts only the
 * settings screen through openSettings, then checks three things: what SettingsStore persists, the
 * media cache size shown and cleared, and the daily reminder's alarm and notification.
 * UpdateCheckTest raises the stub's latest release to version code 2 before each test and puts it
 * back to 1 afterwards. It launches MainActivity itself under an empty compose rule, so one test
 * can relaunch the app to check that a skipped release stays hidden. Its other tests download the
 * package and check the installer intent.
 */
package com.vellerio.wordbuddy.settings

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.AppUpdater
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.media.MediaDiskCaches
import com.vellerio.wordbuddy.reminder.StudyReminder
import com.vellerio.wordbuddy.reminder.StudyReminderAlarmReceiver
import com.vellerio.wordbuddy.stub.SettingsRoutes
import com.vellerio.wordbuddy.ui.UpdateSettingsRef
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.ui.settings.ModeSettingsScreen
import com.vellerio.wordbuddy.ui.theme.HotWordsTheme
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes this the outer rule, so the stub server is already running when the compose
     * rule launches MainActivity.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsAreKeptAndTheCacheClears() {
        // This writes a 3000-byte file under the cache's media folder. The page is expected to
        // show it as 3000 / 1024 ≈ 2.93 KB, and clearing must bring it to 0 B.
        File(app.cacheDir, "media/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }
        // This replaces whatever MainActivity showed with the settings screen alone, so the
        // toggles indexed below are the settings page's own.
        openSettings(compose.activity)
        compose.onNodeWithText("英音").performClick()
        compose.waitForIdle()
        // One click on the first toggle must leave lightTheme true, which the assertion below
        // checks.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitForIdle()
        compose.waitForIdle()
        // A fresh SettingsStore and a fresh VocabViewModel read back the persisted values rather
        // than the live screen state, so both prove the choices were stored.
        val kept = SettingsStore(app).loadSettings()
        assertEquals(Accent.UK, kept.accent)
        assertTrue(kept.lightTheme)
        assertEquals(Accent.UK, VocabViewModel(app).ui.value.settings.accent)

        compose.onNodeWithText("缓存 2.93 KB").assertIsDisplayed()
        compose.onNodeWithText("清除").performClick()
        // The first 清除 opens a confirmation that holds a second 清除; index 1 presses that one.
        compose.onAllNodesWithText("清除")[1].performClick()
        // Each poll idles the main looper so the posted toast can appear; the wait ends only on
        // the exact cleared-cache text.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "缓存已清除" }
        assertEquals(0L, MediaDiskCaches.usedBytes(app))
        compose.onNodeWithText("缓存 0 B").assertIsDisplayed()
    }

    @Test
    fun theReminderSetsADailyAlarmThatShowsTheNotification() {
        // The permission is granted up front so the reminder's notification can be posted when the
        // receiver runs below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openSettings(compose.activity)
        // The second toggle is the daily reminder, as the dailyReminder assertion shows.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForIdle()
        assertTrue(SettingsStore(app).loadSettings().dailyReminder)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // This is the soonest alarm in the shadow AlarmManager; the `!!` fails the test if turning
        // the reminder on scheduled none.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Only the local hour of the trigger time is compared, so the check holds whichever day
        // the alarm falls on.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(StudyReminder.HOUR, at.get(Calendar.HOUR_OF_DAY))

        // The receiver is called directly, as if the alarm had fired, with an empty Intent.
        StudyReminderAlarmReceiver().onReceive(app, Intent())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, shown.size)
        assertEquals("该背单词啦", shadowOf(shown[0]).contentTitle)
        // After firing, another alarm must be pending in the future, so the reminder schedules its
        // next day.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs > System.currentTimeMillis())

        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForIdle()
        assertFalse(SettingsStore(app).loadSettings().dailyReminder)
        // Turning the switch off must cancel the alarm, leaving nothing scheduled.
        assertEquals(null, alarms.peekNextScheduledAlarm())
    }
}

/** Shows the settings page in [activity], as the app does. */
private fun openSettings(activity: ComponentActivity) {
    // The content collects the model's ui state, so the theme and the screen recompose after each
    // settings change. Changes from the screen go back into the same model through
    // UpdateSettingsRef.
    activity.setContent {
        val model: VocabViewModel = viewModel()
        val ui by model.ui.collectAsState()
        HotWordsTheme(light = ui.settings.lightTheme) {
            ModeSettingsScreen(settings = ui.settings, onBack = {}, onChange = UpdateSettingsRef(model))
        }
    }
}

/**
 * A newer release on the server is offered when the app starts, and not once it is skipped;
 * 立即更新 downloads it and hands it to the package installer.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * Order 1 runs after the server starts and before the compose rule, so the app's first update
     * check already sees release 2 / "1.1".
     */
    @get:Rule(order = 1) val release = object : ExternalResource() {
        override fun before() {
            SettingsRoutes.latestVersionCode = 2
            SettingsRoutes.latestVersionName = "1.1"
            // FileProvider keeps the paths of the first test it served, but each test has its own
            // data directory.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }

        // This restores version 1 / "1.0" so later tests that use SettingsRoutes see no newer
        // release.
        override fun after() {
            SettingsRoutes.latestVersionCode = 1
            SettingsRoutes.latestVersionName = "1.0"
        }
    }
    /**
     * The empty rule launches nothing; each test starts MainActivity with ActivityScenario, which
     * lets a test launch it twice.
     */
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * This does not wait: it runs pending main-looper work once and reports whether the 1.1 offer
     * is in the tree. Callers poll it with waitUntil or check it once.
     */
    private fun offered(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return compose.onAllNodesWithText("发现新版本 1.1").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aNewReleaseIsOfferedAndNotAfterItIsSkipped() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { offered() }
            compose.onNodeWithText("跳过此版本").performClick()
        }
        // Closing the first scenario after 跳过此版本 must have stored 2 as the skipped version code,
        // which the second launch relies on.
        assertEquals(2, AppUpdater.skippedVersionCode(ApplicationProvider.getApplicationContext()))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // The pause gives an asynchronous update check time to show the offer before the
            // single check asserts it is absent.
            Thread.sleep(300)
            assertFalse(offered())
        }
    }

    /** Waits for the download's toast (新版本已下载 or 下载失败) and gives its text. */
    private fun downloaded(): String {
        // This matches any toast containing 下载, so both the success and the failure text end the
        // wait, and the caller's equality check reports which one came.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast()?.contains("下载") == true }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * This launches the app, waits for the start prompt, taps 立即更新, and returns the download's
     * toast; `use` closes the scenario afterwards.
     */
    private fun updateNowAtStart(): String = ActivityScenario.launch(MainActivity::class.java).use {
        compose.waitUntil(10_000) { offered() }
        compose.onNodeWithText("立即更新").performClick()
        downloaded()
    }

    @Test
    fun updateNowInTheStartPromptDownloadsTheWholePackage() {
        assertEquals("新版本已下载", updateNowAtStart())
        // The downloaded file is named with version code 2 and must be 64 × 1024 = 65536 bytes,
        // the whole package.
        assertEquals(64 * 1024L, File(app.cacheDir, "updates/wordbuddy-2.apk").length())
    }

    @Test
    fun updateNowInSettingsShowsThatTheReleaseIsDownloaded() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { openSettings(it) }
            // Tapping the current-version row starts a check by hand, which raises the same offer
            // as the start prompt.
            compose.onNodeWithText("当前版本 1").performScrollTo().performClick()
            compose.waitUntil(10_000) { offered() }
            compose.onNodeWithText("立即更新").performClick()
            assertEquals("新版本已下载", downloaded())
        }
    }

    @Test
    fun theDownloadedPackageIsHandedToTheInstaller() {
        updateNowAtStart()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent must carry a read grant so the installer can open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the URI through the content resolver must yield all 65536 bytes, proving it
        // resolves to the downloaded file under this test's data directory.
        assertEquals(64 * 1024, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes().size })
    }
}
