package com.vellerio.wordbuddy.ui.profile

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

private class ProfileImportJson(
    private val context: Context,
    private val uri: Uri,
) : suspend CoroutineScope.() -> String {
    /**
     * Reads the whole file into one string. A null stream throws IllegalStateException.
     */
    override suspend fun invoke(scope: CoroutineScope): String =
        context.contentResolver.openInputStream(uri)
            ?.use { it.bufferedReader().readText() }
            ?: error("无法读取文件")
}
