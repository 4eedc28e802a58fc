/*
 * At each process start, restores the default launcher icon and re-syncs the study reminder when
 * the stored settings enable the daily reminder.
 */
package com.vellerio.wordbuddy

import android.app.Application
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.reminder.StudyReminder

class WordBuddyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Reset the launcher aliases on every process start.
        LauncherIcons.restoreDefault(this)
        if (SettingsStore(this).loadSettings().dailyReminder) StudyReminder.sync(this, granted = true)
    }
}
