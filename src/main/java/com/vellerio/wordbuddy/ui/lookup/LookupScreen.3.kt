package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.ui.components.EntryRelatedBlocks
import com.vellerio.wordbuddy.ui.components.MnemonicImage
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * Emits its sections as siblings with no layout of its own, so the caller's container decides how
 * they stack. Order here is display order.
 */
@Composable
private fun LookupResultBlock(
    entry: VocabEntry,
    isSaved: Boolean,
    isLoadingRelated: Boolean,
    accent: Accent,
    isGenerating: Boolean,
    onSpeak: () -> Unit,
    onToggleFavorite: () -> Unit,
    onWordClick: (String) -> Unit,
    onAccentChange: (Accent) -> Unit,
    onEntrySelected: (VocabEntry) -> Unit,
    isWordKnown: (String) -> Boolean,
    onAiMnemonic: () -> Unit,
    onDefinitionAction: () -> Unit,
    homophones: List<WordHomophone> = emptyList(),
    relatedDefinitions: List<Definition> = emptyList(),
    onPage: (Long) -> Unit = {},
    loadLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
) {
    // Word header
    WordHeader(
        entry = entry,
        isSaved = isSaved,
        accent = accent,
        onSpeak = onSpeak,
        onToggleFavorite = onToggleFavorite,
        onAccentChange = onAccentChange
    )

    // Definitions section
    DefinitionCard(
        definitions = entry.definitions,
        relatedDefinitions = relatedDefinitions,
        onDictionaryAction = onDefinitionAction,
        homophones = homophones,
        onPage = onPage,
        loadLikers = loadLikers,
    )

    // Synonyms / near words blocks; a loading hint while none have arrived yet.
    if (entry.nearWords.isEmpty() &&
        entry.synonyms.isEmpty() &&
        entry.antonyms.isEmpty()
    ) {
        // With all three lists empty and loading finished, this section renders nothing at all.
        if (isLoadingRelated) {
            Text(
                "关联词加载中…",
                color = Stellar.onSurfaceVariant.copy(alpha = 0.85f),
                fontSize = ssp(13),
                modifier = Modifier.padding(top = sdp(8))
            )
        }
    } else {
        EntryRelatedBlocks(
            nearWords = entry.nearWords,
            synonyms = entry.synonyms,
            antonyms = entry.antonyms,
            onPlainClick = onWordClick,
            onEntryClick = onEntrySelected,
            isWordKnown = isWordKnown,
            antonymPlain = true,
        )
    }

    // Example section
    if (entry.examples.isNotEmpty()) {
        // Only the first example is shown. The isNotEmpty guard keeps first() from throwing on an
        // entry with no examples.
        val example = entry.examples.first()
        // Keyed on entry as well as the handler, so the cached lambda never speaks a stale example
        // after the entry changes. Between changes the same instance is reused across
        // recompositions.
        val onExample = remember(onWordClick, entry) { { onWordClick(example.english) } }
        ExampleCard(entry.text, example, onExample)
    }

    // Mnemonic image, only when the entry has one
    if (entry.hasImage) {
        // Fixed 160 sdp height keeps the layout below from shifting while the image loads.
        MnemonicImage(
            imageBlob = entry.imageBlob,
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(160))
                .clip(RoundedCornerShape(sdp(16)))
        )
    }

    // AI mnemonic button
    AiMnemonicButton(
        isGenerating = isGenerating,
        hasImage = entry.hasImage,
        enabled = !isGenerating,
        onClick = onAiMnemonic,
    )
}
