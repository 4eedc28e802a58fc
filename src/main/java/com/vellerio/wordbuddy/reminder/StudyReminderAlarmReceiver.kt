/*
 * Hands every broadcast it receives to StudyReminder.showAndReschedule and ignores the intent's
 * contents.
 */
package com.vellerio.wordbuddy.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StudyReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        StudyReminder.showAndReschedule(context)
    }
}
