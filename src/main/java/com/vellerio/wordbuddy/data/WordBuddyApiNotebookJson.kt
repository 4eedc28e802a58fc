package com.vellerio.wordbuddy.data

import org.json.JSONObject

// Notebooks to and from one JSON file. They block: the view model runs them off the main thread.

/** The user's own notebooks and their words as the export file's text. */
internal fun WordBuddyApi.exportNotebooks(token: String): String =
    request("GET", "/me/notebooks/export", token, timeoutMs = 60_000).toString(2)

/** Restores the notebooks of an export file's text into the user's account. */
internal fun WordBuddyApi.importNotebooks(token: String, json: String): NotebookImportResult {
    val file = runCatching { JSONObject(json) }.getOrElse { error("文件不是生词本导出文件") }
    val r = request("POST", "/me/notebooks/import", token, file, timeoutMs = 60_000)
    return NotebookImportResult(r.optInt("notebooks"), r.optInt("added"))
}
