/*
 * Reads the chosen document as text on the IO dispatcher, passes it to the caller's importer, then
 * toasts the restored notebook and added word counts, or the error message.
 */
package com.vellerio.wordbuddy.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.vellerio.wordbuddy.data.NotebookImportResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importNotebook(
    context: Context,
    uri: Uri,
    onImportContent: suspend (String) -> NotebookImportResult
) = try {
    val result = onImportContent(withContext(Dispatchers.IO) {
        // A null stream becomes an IllegalStateException through error, so it reaches the catch
        // like any read or import failure.
        context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } ?: error("无法读取文件")
    })
    Toast.makeText(context, "已恢复 ${result.notebooks} 个生词本，新增 ${result.added} 个单词", Toast.LENGTH_LONG).show()
} catch (error: Throwable) {
    Toast.makeText(context, "导入失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
}
