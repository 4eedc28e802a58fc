/*
 * Captures the view model, context and permission launcher, so a toggle can be handed a plain
 * Boolean-to-Unit function.
 */
package com.vellerio.wordbuddy.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

/** References the daily-reminder helper. */
internal class SetDailyReminderRef(
    private val viewModel: VocabViewModel,
    private val context: Context,
    private val reminderPermission: ManagedActivityResultLauncher<String, Boolean>,
) : Function1<Boolean, Unit> {
    /**
     * Each call passes the stored launcher and the new flag to the top-level setDailyReminder
     * helper.
     */
    override fun invoke(enabled: Boolean) =
        setDailyReminder(viewModel, context, reminderPermission, enabled)
}
