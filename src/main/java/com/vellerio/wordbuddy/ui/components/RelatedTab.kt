/*
 * Shows an entry's related-word groups as selectable tabs above a wrapping row of word chips. Each
 * chip can carry a star that turns the word into a full entry without blocking the UI. The
 * selected tab is kept as an index into the filtered tab list. The star's lookup runs on a
 * coroutine tied to this composable and goes through lookupWordEntry, which tries LookupCache
 * first and then a new DictionaryClient.
 */
package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import kotlinx.coroutines.launch

/**
 * As a data class, equality compares both the title and the list contents; the tab highlight
 * relies on this equality.
 */
private data class RelatedTab(val title: String, val words: List<String>)

/**
 * The related words of an entry in tabs (形近词, 近义词, 反义词; empty ones are left out). Tapping a
 * word calls [onPlainClick]; its star looks the word up and hands the entry to [onEntryClick],
 * filled when [isWordKnown]. With [antonymPlain] the antonyms show without stars.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EntryRelatedBlocks(
    nearWords: List<String>,
    synonyms: List<String>,
    antonyms: List<String>,
    onPlainClick: (String) -> Unit,
    onEntryClick: (VocabEntry) -> Unit,
    isWordKnown: (String) -> Boolean,
    antonymPlain: Boolean,
) {
    /**
     * The tab order is fixed as near words, synonyms, then antonyms. Empty groups are dropped
     * before indexing, so the selected index is a position among the non-empty tabs, not a fixed
     * group.
     */
    val tabs = listOf(RelatedTab("形近词", nearWords), RelatedTab("近义词", synonyms), RelatedTab("反义词", antonyms))
        .filter { it.words.isNotEmpty() }
    if (tabs.isEmpty()) return
    /**
     * remember has no key, so the selected index is kept when the lists change, for example when a
     * different entry is shown.
     */
    val selected = remember { mutableIntStateOf(0) }
    /**
     * The index is clamped because the filtered list can shrink. If index 2 was selected and the
     * antonyms become empty, two tabs remain and lastIndex 1 is shown, while the stored value
     * stays 2.
     */
    val tab = tabs[selected.intValue.coerceAtMost(tabs.lastIndex)]
    /**
     * Identity (===) decides whether the current tab is the antonym tab, so a synonym list with
     * the same contents as the antonyms still shows stars.
     */
    val plain = antonymPlain && tab.words === antonyms
    /**
     * Coroutines started here are cancelled when this block leaves the composition, and any lookup
     * still running is cancelled with them.
     */
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().stellarGlass().padding(14.sdp()), verticalArrangement = Arrangement.spacedBy(10.sdp())) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
            tabs.forEachIndexed { index, t ->
                Text(
                    t.title,
                    Modifier.clickable { selected.intValue = index },
                    color = if (t == tab) Stellar.cyan else Stellar.onSurfaceVariant,
                    fontSize = 13.ssp(),
                    fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.sdp()), verticalArrangement = Arrangement.spacedBy(8.sdp())) {
            tab.words.forEach { word ->
                Row(
                    Modifier.clip(RoundedCornerShape(14.sdp())).background(Stellar.surfaceHigh)
                        .padding(horizontal = 10.sdp(), vertical = 5.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(word, Modifier.clickable { onPlainClick(word) }, color = Stellar.onSurface, fontSize = 14.ssp())
                    if (!plain) {
                        // The star shows isWordKnown as it was at the last composition and changes
                        // only when this block recomposes.
                        val known = isWordKnown(word)
                        Icon(
                            if (known) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            if (known) "移出生词本：$word" else "加入生词本：$word",
                            Modifier.padding(start = 4.sdp()).size(16.sdp()).clickable {
                                // If the lookup throws, runCatching keeps the exception and
                                // onEntryClick is not called. Each tap starts its own lookup, so
                                // repeated taps can deliver the entry several times.
                                scope.launch { runCatching { lookupWordEntry(word) }.onSuccess(onEntryClick) }
                            },
                            tint = Stellar.gold,
                        )
                    }
                }
            }
        }
    }
}
