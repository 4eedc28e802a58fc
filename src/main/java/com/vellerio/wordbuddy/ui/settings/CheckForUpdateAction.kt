/*
 * Wraps the update check as a no-argument function, so it can be passed wherever a () -> Unit
 * callback is expected. Each call forwards the same context, scope, API and state holders to
 * checkForUpdate. Repeated clicks therefore share one set of checking, downloading, dialog-text
 * and pending-update states.
 */
package com.vellerio.wordbuddy.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.AppUpdateInfo
import com.vellerio.wordbuddy.data.WordBuddyApi

import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdateAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val checkingUpdate: MutableState<Boolean>,
    private val updateDownloading: MutableState<Boolean>,
    private val api: WordBuddyApi,
    private val detailTitle: MutableState<String>,
    private val detailConfirm: MutableState<String>,
    private val detailDismiss: MutableState<String>,
    private val pendingUpdate: MutableState<AppUpdateInfo?>,
    private val detailMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments map by name, so any new checkForUpdate state must also become a constructor
        // field here.
        checkForUpdate(
            context = context,
            scope = scope,
            checkingUpdate = checkingUpdate,
            updateDownloading = updateDownloading,
            api = api,
            detailTitle = detailTitle,
            detailConfirm = detailConfirm,
            detailDismiss = detailDismiss,
            pendingUpdate = pendingUpdate,
            detailMessage = detailMessage,
        )
    }
}
