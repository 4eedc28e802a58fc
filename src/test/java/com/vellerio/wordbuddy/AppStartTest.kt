/*
 * Starts MainActivity under Robolectric with the stub server up. It checks that the two tab labels
 * show and that start-up leaves alias LauncherLevel0 enabled and LauncherLevel3 disabled.
 */
package com.vellerio.wordbuddy

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 makes the server rule the outermost one, so the server runs and its property is set
     * before the compose rule launches the activity.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheMainScreenWithItsTabsAndResetsTheLauncherAliases() {
        compose.onNodeWithText("生词本").assertExists()
        compose.onNodeWithText("我的").assertExists()
        val app = ApplicationProvider.getApplicationContext<WordBuddyApp>()
        val pm = app.packageManager
        // The alias is appended to the package name, so ".LauncherLevel0" becomes
        // com.vellerio.wordbuddy.LauncherLevel0.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.vellerio.wordbuddy$alias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(".LauncherLevel0"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(".LauncherLevel3"))
    }
}
