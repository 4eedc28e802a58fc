/*
 * Suspends until cancelled, then calls flushStudyScene from finally, so every exit flushes.
 */
package com.vellerio.wordbuddy.ui

import kotlinx.coroutines.awaitCancellation

internal suspend fun holdStudyScene(viewModel: VocabViewModel) {
    try {
        awaitCancellation()
    } finally {
        viewModel.flushStudyScene()
    }
}
