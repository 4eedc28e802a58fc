/*
 * Binds the view model, the context and a permission launcher so that a switch can call
 * setDailyReminder with one Boolean; the launcher takes a String and yields a Boolean.
 */
package com.vellerio.wordbuddy.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

internal class DailyReminderToggle(
    private val viewModel: VocabViewModel,
    private val context: Context,
    private val reminderPermission: ManagedActivityResultLauncher<String, Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = setDailyReminder(viewModel, context, reminderPermission, enabled)
}
