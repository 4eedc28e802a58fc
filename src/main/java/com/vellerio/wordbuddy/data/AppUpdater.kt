package com.vellerio.wordbuddy.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A release newer than the installed one, when [hasUpdate]. */
data class AppUpdateInfo(
    val hasUpdate: Boolean,
    val versionCode: Int,
    val versionName: String = "",
    val notes: String = "",
    val downloadUrl: String = "",
)

/** Asks the update address for the latest release and remembers the version the user skipped. */
object AppUpdater {
    private const val PREFS = "app_update"

    /** The installed release; kept equal to android:versionCode in the manifest. */
    const val VERSION_CODE = 1

    /** The latest release as the server knows it; null when the server names none. */
    suspend fun fetchLatest(api: WordBuddyApi = WordBuddyApi(), currentVersionCode: Int = VERSION_CODE): AppUpdateInfo? =
        withContext(Dispatchers.IO) {
            val o = api.request("GET", "/app/latest?versionCode=$currentVersionCode", null)
            val code = o.optInt("versionCode")
            if (code <= 0) return@withContext null
            AppUpdateInfo(
                hasUpdate = code > currentVersionCode,
                versionCode = code,
                versionName = o.optString("versionName"),
                notes = o.optString("notes"),
                downloadUrl = o.optString("downloadUrl"),
            )
        }

    fun skippedVersionCode(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("skipped", 0)

    fun skip(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("skipped", versionCode).apply()
    }
}
