package com.vellerio.wordbuddy.ui

private fun VocabViewModel.persistActiveNotebook(id: Long) {
    settingsStore.saveActiveNotebookId(id)
}
