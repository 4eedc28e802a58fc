package com.vellerio.wordbuddy.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.vellerio.wordbuddy.reminder.StudyReminder

/**
 * Turns the daily reminder on or off. Turning it on first asks for the notification permission
 * where the system needs one; the launcher's answer then finishes the change through
 * [applyDailyReminder].
 */
internal fun setDailyReminder(
    viewModel: VocabViewModel,
    context: Context,
    reminderPermission: ManagedActivityResultLauncher<String, Boolean>,
    enabled: Boolean,
) {
    val needsPermission = enabled && Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    if (needsPermission) {
        reminderPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        applyDailyReminder(viewModel, context, enabled)
    }
}

/** Keeps the setting and sets or cancels the daily alarm. */
internal fun applyDailyReminder(viewModel: VocabViewModel, context: Context, enabled: Boolean) {
    viewModel.updateSettings { it.copy(dailyReminder = enabled) }
    StudyReminder.sync(context, granted = enabled)
}
