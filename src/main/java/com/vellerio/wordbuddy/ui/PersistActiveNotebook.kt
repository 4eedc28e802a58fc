/*
 * Saves the given notebook id as the active one through settingsStore.
 */
package com.vellerio.wordbuddy.ui

internal fun VocabViewModel.persistActiveNotebook(id: Long) {
    settingsStore.saveActiveNotebookId(id)
}
