/*
 * Writes text from a suspend supplier as UTF-8 bytes to a content URI on the IO dispatcher, then
 * shows a success or failure toast.
 */
package com.vellerio.wordbuddy.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProfileExportAction(
    private val onExportContent: suspend () -> String,
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val json = onExportContent()
            withContext(Dispatchers.IO) {
                // A null stream from the resolver becomes an exception, so it ends in the failure
                // toast.
                context.contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(json.toByteArray(Charsets.UTF_8))
                } ?: error("无法写入文件")
            }
            Toast.makeText(context, "导出成功", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            Toast.makeText(context, "导出失败：${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
        }
    }
}
