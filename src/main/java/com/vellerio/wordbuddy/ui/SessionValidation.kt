package com.vellerio.wordbuddy.ui

/** Validates the saved session. */
internal suspend fun validateSession(viewModel: VocabViewModel) {
    // Exceptions from validation propagate; nothing here catches them.
    viewModel.validateSessionNow()
}
