/*
 * Schedules one wake-up alarm a day at HOUR:00 local time through AlarmManager, and shows the
 * study notification. sync sets the alarm or cancels it. showAndReschedule posts the notification
 * and then calls sync with granted = true, so every showing books the next alarm. nextTrigger
 * turns the current clock into the next trigger time. The alarm's target is a broadcast
 * PendingIntent built by alarmIntent.
 */
package com.vellerio.wordbuddy.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.vellerio.wordbuddy.MainActivity
import java.util.Calendar

/** The daily study reminder: one inexact alarm a day that shows a notification. */
object StudyReminder {
    const val CHANNEL_ID = "study_reminder"
    const val NOTIFICATION_ID = 2001
    /** The reminder's hour of the day, local time. */
    const val HOUR = 20

    /** Sets the next alarm when [granted], and cancels it otherwise. */
    fun sync(context: Context, granted: Boolean) {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val pending = alarmIntent(context)
        if (granted) {
            alarms.set(AlarmManager.RTC_WAKEUP, nextTrigger(System.currentTimeMillis()), pending)
        } else {
            alarms.cancel(pending)
        }
    }

    /** Shows the study notification and sets tomorrow's alarm. */
    fun showAndReschedule(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Notification channels exist only from Android O. Calling this on every showing is
        // allowed, because creating a channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "学习提醒", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // Tapping the notification opens MainActivity, and setAutoCancel below removes the
        // notification on that tap.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = android.app.Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("该背单词啦")
            .setContentText("打开你的词搭子，复习今天的生词")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        // This books the alarm from the current clock. A showing that happens after 20:00
        // therefore lands on tomorrow's 20:00, not on a time later today.
        sync(context, granted = true)
    }

    /** The next [HOUR]:00 after [now]. */
    fun nextTrigger(now: Long): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, HOUR)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // If today's HOUR:00 is not after now, the trigger moves one day on. At exactly
        // 20:00:00.000, or at 21:15, the result is tomorrow at 20:00. At 19:59 it is today at
        // 20:00.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * The request code 0 and the same receiver Intent are used every time, so the PendingIntent
     * matches the one booked before. That match lets cancel remove the earlier alarm and lets a
     * new set replace it.
     */
    private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, StudyReminderAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
