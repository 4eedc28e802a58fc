/*
 * Shows the view model's word list as a horizontal pager of cards and keeps the pager and the
 * model's current card in step both ways. Page changes go through a collector that gets the ensure
 * callback, the list size, the load-more call and the last reported page. A change of the model's
 * card scrolls the pager, unless that page is already the reported one. Each card reports whether
 * its own vertical scroll is moving, and the screen turns off horizontal swiping while it is. A
 * favourite calls out at once for a guest; anyone else first picks a notebook in a dialog.
 */
package com.vellerio.wordbuddy.ui.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.EnsureStudyWordRef
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.ui.components.DefinitionList
import com.vellerio.wordbuddy.ui.components.ExampleSentencesBlock
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.holdStudyScene
import com.vellerio.wordbuddy.ui.loadMoreWords
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground

/**
 * Card mode: the active notebook's words as cards, one a page, starting at the open card. Paging
 * near the end loads more words; the card on screen is kept as the study position and saved when
 * the screen leaves. [onFavorite] stars a card's word into another notebook (a guest is sent to
 * sign in).
 */
@Composable
fun CardModeScreen(
    model: VocabViewModel,
    onBack: () -> Unit,
    onFavorite: (VocabEntry, Long, (Boolean) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val words by model.words.collectAsState()
    val card by model.card.collectAsState()
    val ui by model.ui.collectAsState()
    val notebooks by model.notebooks.collectAsState()
    val session by model.session.collectAsState()
    // Read only on first composition: the open card's index, or 0 when the card is not in the list
    // (indexOfFirst gives -1, which is coerced up). Later changes of card are handled by the card
    // effect below, not here.
    val start = remember { words.indexOfFirst { it.id == card }.coerceAtLeast(0) }
    // The page count is a lambda, so the pager follows the list as loadMoreWords grows it, without
    // a new pager state.
    val pager = rememberPagerState(initialPage = start) { words.size }
    // Starts at the opening page, so the card effect does not scroll to the page the pager already
    // shows.
    val reportedPage = remember { mutableIntStateOf(start) }
    // True while the shown card's column is scrolling; it disables user swiping on the pager so a
    // vertical drag is not taken as a page turn.
    val innerScrolling = remember { mutableStateOf(false) }
    val favoriteFor = remember { mutableStateOf<VocabEntry?>(null) }
    // Remembered per model so one instance outlives recompositions; the collector calls it with
    // the id of each page it handles.
    val ensure = remember(model) { EnsureStudyWordRef(model) }

    // Restarts whenever the list's size changes, so the collector is rebuilt with the new size;
    // the new snapshotFlow collection emits the current page again.
    LaunchedEffect(pager, words.size) {
        snapshotFlow { pager.currentPage }.collect(
            PageSelectionCollector({ page -> words.getOrNull(page)?.let { ensure(it.id) } }, words.size, { model.loadMoreWords() }, reportedPage),
        )
    }
    // Runs while the screen is in the composition and is cancelled when it leaves.
    LaunchedEffect(model) { holdStudyScene(model) }
    // The card chosen elsewhere (a word tapped in the list beside it) brings its page.
    LaunchedEffect(card) { words.indexOfFirst { it.id == card }.takeIf { it >= 0 && it != reportedPage.intValue }?.let { pager.scrollToPage(it) } }

    Column(modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().height(sdp(44)).padding(horizontal = sdp(16)), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onBack).padding(sdp(4))) { CardModeScreenSingletons.BackIcon() }
            Spacer(Modifier.weight(1f))
            // Counts from one, for example "3 / 30" on the third of thirty pages; it stays blank
            // while there are no words.
            Text(if (words.isEmpty()) "" else "${pager.currentPage + 1} / ${words.size}", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
        }
        HorizontalPager(state = pager, modifier = Modifier.weight(1f), userScrollEnabled = !innerScrolling.value) { page ->
            val entry = words[page]
            WordCard(
                entry = entry,
                accent = ui.settings.accent,
                onSpeak = { model.speak(entry) },
                onSpeakSlow = { model.speakSlow(entry.text) },
                onSpeakText = model::speakText,
                // A guest has no notebook to pick: the favourite sends them to sign in.
                onFavorite = { if (session.isGuest) onFavorite(entry, entry.notebookId) {} else favoriteFor.value = entry },
                onInnerScrollChange = { innerScrolling.value = it },
            )
        }
    }

    // Shown while a word awaits a target notebook. The list leaves out the word's own notebook and
    // locked ones, and picking clears the state before the callback runs, so the dialog closes
    // first.
    favoriteFor.value?.let { entry ->
        NotebookPicker(
            names = notebooks.filter { it.id != entry.notebookId && !it.isLocked }.map { it.id to it.name },
            onDismiss = { favoriteFor.value = null },
            onPick = { notebookId ->
                favoriteFor.value = null
                onFavorite(entry, notebookId) {}
            },
        )
    }
}

/**
 * One word's card. It observes its column's scroll state and passes the callback to
 * InnerScrollCollector. It also passes the callback to InnerScrollDisposable when the card leaves
 * the composition.
 */
@Composable
private fun WordCard(
    entry: VocabEntry,
    accent: Accent,
    onSpeak: () -> Unit,
    onSpeakSlow: () -> Unit,
    onSpeakText: (String) -> Unit,
    onFavorite: () -> Unit,
    onInnerScrollChange: (Boolean) -> Unit,
) {
    val scroll = rememberScrollState()
    LaunchedEffect(scroll) {
        snapshotFlow { scroll.isScrollInProgress }.collect(InnerScrollCollector(onInnerScrollChange))
    }
    DisposableEffect(Unit) { onDispose { InnerScrollDisposable(onInnerScrollChange).dispose() } }
    Column(
        Modifier.fillMaxSize().padding(sdp(16)).stellarGlass().verticalScroll(scroll).padding(sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        Text(entry.text, color = Stellar.headword, fontSize = 30.ssp(), fontWeight = FontWeight.Bold)
        // Falls back to the other accent's IPA only when the chosen one is null. For example, UK
        // with ipaUk null and ipaUs set shows the US form; a blank value is not replaced and just
        // hides the text.
        val ipa = if (accent == Accent.UK) entry.ipaUk ?: entry.ipaUs else entry.ipaUs ?: entry.ipaUk
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(12))) {
            if (!ipa.isNullOrBlank()) Text("/$ipa/", color = Stellar.onSurfaceVariant, fontSize = 15.ssp())
            Text("朗读", color = Stellar.cyan, fontSize = 14.ssp(), modifier = Modifier.clickable(onClick = onSpeak))
            Box(Modifier.clickable(onClick = onSpeakSlow)) { CardModeScreenSingletons.SlowLabel() }
            Spacer(Modifier.weight(1f))
            Text("收藏到…", color = Stellar.gold, fontSize = 14.ssp(), modifier = Modifier.clickable(onClick = onFavorite))
        }
        // Structured definitions take precedence: the plain meaning shows only when there are
        // none, and nothing shows when both are empty.
        if (entry.definitions.isNotEmpty()) {
            DefinitionList(entry.definitions)
        } else if (entry.meaning.isNotBlank()) {
            Text(entry.meaning, color = Stellar.onSurface, fontSize = 15.ssp())
        }
        // Only the first example is shown, and its speaker button reads that example's English
        // sentence.
        entry.examples.firstOrNull()?.let { example ->
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) { ExampleSentencesBlock(entry.text, listOf(example), compact = true) }
                Box(Modifier.clickable { onSpeakText(example.english) }.padding(sdp(4))) { CardModeScreenSingletons.VolumeUpIcon() }
            }
        }
    }
}

/**
 * A dialog of id and name pairs: a tap hands the id to onPick, and closing it is left to the
 * caller's callbacks. An empty list shows a note instead of rows.
 */
@Composable
private fun NotebookPicker(names: List<Pair<Long, String>>, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.stellarGlass().padding(sdp(16)), verticalArrangement = Arrangement.spacedBy(sdp(10))) {
            Text("收藏到生词本", color = Stellar.onSurface, fontSize = 16.ssp(), fontWeight = FontWeight.Bold)
            if (names.isEmpty()) Text("没有可收藏的生词本", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
            names.forEach { (id, name) ->
                Text(name, color = Stellar.cyan, fontSize = 15.ssp(), modifier = Modifier.fillMaxWidth().clickable { onPick(id) }.padding(vertical = sdp(6)))
            }
        }
    }
}
