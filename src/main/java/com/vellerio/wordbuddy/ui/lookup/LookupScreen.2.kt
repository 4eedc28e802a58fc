package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.ui.VocabUiState
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

// Keeps the non-user definitions and appends the synced user notes; when there are
// no non-blank synced notes, the user-added definitions already in the list are kept.
private fun mergedLookupDefinitions(
    definitions: List<Definition>,
    syncedNotes: List<Definition>,
): List<Definition> {
    // Synced notes replace every user-added definition in the list rather than joining them, so
    // only non-user definitions survive from the first list.
    val base = definitions.filter { !it.isUserAdded }
    var userNotes = syncedNotes.filter { it.isUserAdded && it.meaning.isNotBlank() }
    if (userNotes.isEmpty()) {
        // An all-blank or empty synced list falls back to the existing user-added definitions. For
        // example, [A, B(user)] with synced [C(user, blank)] gives [A, B], and with synced
        // [D(user)] gives [A, D].
        userNotes = definitions.filter { it.isUserAdded }
    }
    return base + userNotes
}

// Shows the loading, error, result or hint state of a word lookup.
@Composable
private fun LookupContent(
    state: VocabUiState,
    accent: Accent,
    onClose: () -> Unit,
    onSave: (VocabEntry) -> Unit,
    onLookup: (String) -> Unit,
    onAccentChange: (Accent) -> Unit,
    onOpenEntry: (VocabEntry) -> Unit,
    isWordSaved: (String) -> Boolean,
    onPlayAudio: () -> Unit,
    onAddDefinition: () -> Unit,
    relatedEnabled: Boolean,
    homophones: List<WordHomophone> = emptyList(),
    userDefinitions: List<Definition> = emptyList(),
    onLikersPage: (Long) -> Unit = {},
    loadLikersPage: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
) {
    // Branch order sets priority: loading hides any error or result, and an error hides a result.
    when {
        state.lookupLoading -> {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 24.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.sdp()),
                    color = Stellar.cyan,
                    strokeWidth = 2.dp,
                )
            }
        }
        state.lookupError != null -> {
            Text(
                text = state.lookupError,
                color = Stellar.onSurfaceVariant,
                fontSize = 15.ssp(),
            )
        }
        state.lookupResult != null -> {
            val lookupResult = state.lookupResult
            val entry = lookupResult.entry
            LookupResultBlock(
                entry = entry,
                saved = lookupResult.saved,
                lookupRelatedLoading = state.lookupRelatedLoading,
                accent = accent,
                relatedEnabled = relatedEnabled,
                onClose = onClose,
                onResult = remember(lookupResult, onSave) {
                    { onSave(lookupResult.entry) }
                },
                onLookup = onLookup,
                onAccentChange = onAccentChange,
                onOpenEntry = onOpenEntry,
                isWordSaved = isWordSaved,
                onPlayAudio = onPlayAudio,
                onAddDefinition = onAddDefinition,
                homophones = homophones,
                userDefinitions = userDefinitions,
                onLikersPage = onLikersPage,
                loadLikersPage = loadLikersPage,
            )
        }
        else -> {
            // Reached only when nothing is loading and there is no error or result.
            Text(
                text = "搜索单词，查看音标、释义和例句。",
                color = Stellar.onSurfaceVariant,
                fontSize = 15.ssp(),
            )
        }
    }
}
