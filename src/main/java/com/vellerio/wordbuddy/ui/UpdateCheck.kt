package com.vellerio.wordbuddy.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.AppUpdateInfo
import com.vellerio.wordbuddy.data.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks for a newer release and prompts once per version unless it was skipped. */
internal suspend fun checkForUpdate(
    context: Context,
    promptedVersion: MutableIntState,
    updatePrompt: MutableState<AppUpdateInfo?>
) = withContext(Dispatchers.Main) {
    // The prompt is written on the main thread: written from the fetch's IO thread it could land
    // while the prompt is being composed, and that composition would keep showing none.
    // Any thrown exception and a null result both end the check silently.
    val info = runCatching { AppUpdater.fetchLatest() }.getOrNull() ?: return@withContext
    val skipped = AppUpdater.skippedVersionCode(context)
    // Skipped 5 hides version 5 but still offers 6; a version already prompted is not offered
    // again.
    if (info.hasUpdate && info.versionCode > skipped &&
        promptedVersion.intValue != info.versionCode
    ) {
        // Recorded first so later checks of the same version stay quiet.
        promptedVersion.intValue = info.versionCode
        updatePrompt.value = info
    }
}
