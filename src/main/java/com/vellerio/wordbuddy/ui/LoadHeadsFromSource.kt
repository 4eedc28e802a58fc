/*
 * Loads word heads for a notebook and returns null when every source fails. Bundled ids go
 * straight to the seeder; other ids call the API and then fall back through two recovery steps.
 */
package com.vellerio.wordbuddy.ui

import android.app.Application

import com.vellerio.wordbuddy.data.BuiltInWordbookSeeder
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.data.WordHeads
import com.vellerio.wordbuddy.data.listHeads

internal suspend fun VocabViewModel.loadHeadsFromSource(
    notebookId: Long,
    token: String?,
    notebook: Notebook?,
): WordHeads? = when {
    BuiltInWordbookSeeder.isBundledId(notebookId) -> {
        BuiltInWordbookSeeder.load(getApplication<Application>(), notebookId)?.heads
    }
    else -> runCatching { api.listHeads(token, notebookId) }
        .recoverCatching { e ->
            if (notebook?.isSystem == true && token != null) {
                // An anonymous retry happens only for a system notebook when a token was sent;
                // otherwise the error is rethrown and reaches the slug fallback.
                api.listHeads(null, notebookId)
            } else {
                throw e
            }
        }
        .recoverCatching { e ->
            val slug = notebook?.slug ?: throw e
            // A missing slug or a null seeder result rethrows, which getOrNull turns into null.
            BuiltInWordbookSeeder.loadBySlug(getApplication<Application>(), slug)?.heads ?: throw e
        }
        .getOrNull()
}
