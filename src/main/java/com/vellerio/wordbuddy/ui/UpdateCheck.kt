package com.vellerio.wordbuddy.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.AppUpdateInfo
import com.vellerio.wordbuddy.data.AppUpdater

/** Checks for a newer release and prompts once per version unless it was skipped. */
internal suspend fun checkForUpdate(
    context: Context,
    promptedVersion: MutableIntState,
    updatePrompt: MutableState<AppUpdateInfo?>
) {
    // Any thrown exception and a null result both end the check silently.
    val info = runCatching { AppUpdater.fetchLatest() }.getOrNull() ?: return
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
