package com.vellerio.wordbuddy.data

/** What an import of exported notebooks did: how many notebooks it restored and words it added. */
data class NotebookImportResult(val notebooks: Int, val added: Int)
