/*
 * Renders the word-lookup screen and routes every user action back to the caller through
 * callbacks, holding only two pieces of local state: whether the image-source dialog and the
 * meaning-edit dialog are open. Data flows one way: the caller's VocabUiState picks which lookup
 * branch LookupContent draws, and LookupResultBlock then stacks the header, definitions, related
 * words, example, image and AI button for a found entry. When the looked-up word changes,
 * homophones and user notes are requested, and those lists come back in as parameters. User-added
 * definitions are split from the entry's own definitions by the same rule in both the card and the
 * edit dialog, so both show the same notes.
 */
package com.vellerio.wordbuddy.ui.lookup

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.ExampleSentence
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.ui.VocabUiState
import com.vellerio.wordbuddy.ui.components.EditMeaningDialog
import com.vellerio.wordbuddy.ui.components.EntryRelatedBlocks
import com.vellerio.wordbuddy.ui.components.HomophoneTipRow
import com.vellerio.wordbuddy.ui.components.ImageSourceDialog
import com.vellerio.wordbuddy.ui.components.MnemonicImage
import com.vellerio.wordbuddy.ui.components.highlightHeadword
import com.vellerio.wordbuddy.ui.components.rememberImagePickerLauncher
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

// Lays out the lookup screen: the stellar background, the profile header, the search box,
// the lookup content and the image-source and meaning-edit dialogs, and keeps their open state.
@Composable
fun LookupScreen(
    ui: VocabUiState,
    mode: Int,
    userName: String,
    onToggleTheme: () -> Unit,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    onToggleStar: () -> Unit,
    onSpeak: (VocabEntry) -> Unit,
    onSpeakText: (String) -> Unit,
    onChangeAccent: (Accent) -> Unit,
    onToggleRelatedStar: (VocabEntry) -> Unit,
    isRelatedWordSaved: (String) -> Boolean,
    onPickLookupImage: (Uri) -> Unit,
    onGenerateAiForLookup: (String) -> Unit,
    canEditMeaning: () -> Boolean = { false },
    onPickFromGallery: () -> Unit = {},
    onClearImageError: () -> Unit,
    onUpdateDefinitions: (Long, List<Definition>) -> Unit,
    homophones: List<WordHomophone> = emptyList(),
    lookupDefinitions: List<Definition> = emptyList(),
    onLoadHomophones: (String) -> Unit = {},
    onLoadUserNotes: (String, List<Definition>) -> Unit = { _, _ -> },
    onSaveUserNotes: (String, List<Definition>) -> Unit = { _, _ -> },
    onSaveMeaning: (String, String) -> Unit = { _, _ -> },
    onToggleHomophoneLike: (Long) -> Unit = {},
    loadHomophoneLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
    onOpenBuddies: (() -> Unit)? = null,
    onOpenProfile: (() -> Unit)? = null,
    onOpenLens: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Both flags live in plain remember, so they are lost on configuration change; they are set by
    // the click lambdas below and cleared by dismiss, save or a picked image.
    var showImageSource by remember { mutableStateOf(false) }
    var showEditMeaning by remember { mutableStateOf(false) }
    val entryText = ui.lookupResult?.entry?.text
    val entryDefinitions = ui.lookupResult?.entry?.definitions.orEmpty()
    // Keyed on onPickLookupImage so the launcher gets a stable lambda; the dialog is closed before
    // the uri is forwarded, so it disappears as soon as an image is chosen.
    val pickImage = remember(onPickLookupImage) {
        { uri: Uri ->
            showImageSource = false
            onPickLookupImage(uri)
        }
    }
    // The returned launcher is handed to ImageSourceDialog as onPickImage, so the picker can only
    // be opened from that dialog.
    val launchImagePicker = rememberImagePickerLauncher(pickImage)

    // Keyed on the word text only, so a new lookup of a different word reloads homophones and
    // notes once, while changes to the same entry's definitions do not rerun it; the definitions
    // passed are the ones captured at that time.
    LaunchedEffect(entryText) {
        entryText?.let {
            onLoadHomophones(it)
            onLoadUserNotes(it, entryDefinitions)
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .stellarScreenBackground(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The two translucent pink and cyan circles are decoration drawn only when no wallpaper
        // background is present.
        if (!hasStellarWallpaperBackground()) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = sdp(40), y = sdp(-20))
                    .size(sdp(180))
                    .clip(CircleShape)
                    .background(Stellar.pink.copy(alpha = 0.1f)),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = sdp(-30), y = sdp(40))
                    .size(sdp(220))
                    .clip(CircleShape)
                    .background(Stellar.cyanBright.copy(alpha = 0.1f)),
            )
        }

        // imePadding keeps the search box and results above the soft keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A content description is given only when the buddies callback exists, so no
            // accessibility label is announced for a missing action.
            HomeProfileHeader(
                onOpenBuddies = onOpenBuddies,
                buddyContentDescription = if (onOpenBuddies != null) "你的词搭子" else null,
                onOpenProfile = onOpenProfile,
                onAction = onOpenLens,
            )
            // weight(1f) gives the scrolling column all height left under the header; its
            // spacedBy(22) gap also separates each block LookupResultBlock emits, since that
            // function adds no container of its own.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = sdp(20)),
                verticalArrangement = Arrangement.spacedBy(sdp(22)),
                horizontalAlignment = Alignment.Start
            ) {
                LookupInputBox(
                    value = ui.lookupQuery,
                    onValueChange = onQuery,
                    onSubmit = onSubmit
                )
                val accent = ui.settings.accent
                // The AI mnemonic button only opens the image dialog when canEditMeaning() returns
                // true at click time; with the default that returns false, the click does nothing.
                val onImageClick = remember(canEditMeaning) {
                    {
                        if (canEditMeaning()) {
                            showImageSource = true
                        }
                    }
                }
                // No key is needed because the lambda only sets local state.
                val onEditMeaningClick = remember {
                    { showEditMeaning = true }
                }
                LookupContent(
                    state = ui,
                    accent = accent,
                    onToggleStar = onToggleStar,
                    onSpeak = onSpeak,
                    onSpeakText = onSpeakText,
                    onAccentChange = onChangeAccent,
                    onToggleRelatedStar = onToggleRelatedStar,
                    isWordSaved = isRelatedWordSaved,
                    onAiMnemonic = onImageClick,
                    onEditMeaning = onEditMeaningClick,
                    isGenerating = ui.imageBusy,
                    homophones = homophones,
                    userDefinitions = lookupDefinitions,
                    onToggleHomophoneLike = onToggleHomophoneLike,
                    loadLikersPage = loadHomophoneLikers
                )
                // Extra space after the last block so it does not sit flush with the bottom of the
                // scroll area.
                Spacer(Modifier.height(sdp(8)))
            }
        }
    }

    if (showImageSource) {
        val imageBusy = ui.imageBusy
        val imageError = ui.imageError
        val onGenerateAi = remember(onGenerateAiForLookup) {
            { prompt: String ->
                onGenerateAiForLookup(prompt)
            }
        }
        // The image error is cleared before closing, so reopening the dialog does not show a stale
        // error.
        val onDismissImageSource = remember(onClearImageError) {
            {
                onClearImageError()
                showImageSource = false
            }
        }
        // The dialog gets the entry's own definitions, or an empty list when there is no result.
        ImageSourceDialog(
            definitions = ui.lookupResult?.entry?.definitions ?: emptyList(),
            isLoading = imageBusy,
            error = imageError,
            onPickImage = launchImagePicker,
            onGenerateAi = onGenerateAi,
            onDismiss = onDismissImageSource,
            onGalleryWithoutAi = onPickFromGallery,
            showGalleryOption = true,
        )
    }

    // The edit dialog needs an entry; if the result is cleared while the flag is true the dialog
    // is not drawn, but the flag itself stays set until dismiss or save.
    val entry = ui.lookupResult?.entry
    if (showEditMeaning && entry != null) {
        val entryText = entry.text
        // Example: entry definitions [A native, U1 user] with synced notes [U2 user, blank
        // meaning] give [A, U1]; with synced [U3 user, non-blank] they give [A, U3].
        val notesDefinitions = mergedLookupDefinitions(entry.definitions, lookupDefinitions)
        val onDismissEditMeaning = remember {
            { showEditMeaning = false }
        }
        // Keyed on the entry and the save callbacks so the captured entry, and thus the change
        // checks, match the entry the dialog was opened for.
        val onSaveEditMeaning = remember(
            onSaveUserNotes,
            entry,
            onUpdateDefinitions,
            onSaveMeaning,
        ) {
            { definitions: List<Definition>, meaning: String ->
                val trimmedMeaning = meaning.trim()
                // Both sides are trimmed, so " run " saved as "run" counts as unchanged.
                val meaningChanged = trimmedMeaning != entry.meaning.trim()
                val notesChanged = definitions != entry.definitions
                // The whole list is compared with the entry's definitions, so any edit, reorder or
                // added note triggers onUpdateDefinitions with the entry id.
                if (notesChanged) {
                    onUpdateDefinitions(entry.id, definitions)
                }
                // User notes are saved on every save, even when nothing changed.
                onSaveUserNotes(entryText, definitions)
                // A blank meaning is never saved, so clearing the field keeps the old meaning.
                if (trimmedMeaning.isNotBlank() && meaningChanged) {
                    onSaveMeaning(entryText, trimmedMeaning)
                }
                showEditMeaning = false
            }
        }
        EditMeaningDialog(
            word = entryText,
            definitions = notesDefinitions,
            onDismiss = onDismissEditMeaning,
            onSave = onSaveEditMeaning,
            homophones = homophones,
            onToggleHomophoneLike = onToggleHomophoneLike,
            loadHomophoneLikers = loadHomophoneLikers,
            canEditNotes = true,
        )
    }
}

// Keeps the non-user definitions and appends the synced user notes; when there are
// no non-blank synced notes, the user-added definitions already in the list are kept.
private fun mergedLookupDefinitions(
    definitions: List<Definition>,
    syncedNotes: List<Definition>,
): List<Definition> {
    // Synced notes that are not flagged as user-added are dropped, and only the entry's non-user
    // definitions form the base.
    val base = definitions.filter { !it.isUserAdded }
    var userNotes = syncedNotes.filter { it.isUserAdded && it.meaning.isNotBlank() }
    if (userNotes.isEmpty()) {
        // Fallback keeps the entry's own user-added definitions, including blank ones, when the
        // synced list has none with text.
        userNotes = definitions.filter { it.isUserAdded }
    }
    return base + userNotes
}

// Shows the loading, error, result or hint state of a word lookup.
@Composable
private fun LookupContent(
    state: VocabUiState,
    accent: Accent,
    onToggleStar: () -> Unit,
    onSpeak: (VocabEntry) -> Unit,
    onSpeakText: (String) -> Unit,
    onAccentChange: (Accent) -> Unit,
    onToggleRelatedStar: (VocabEntry) -> Unit,
    isWordSaved: (String) -> Boolean,
    onAiMnemonic: () -> Unit,
    onEditMeaning: () -> Unit,
    isGenerating: Boolean,
    homophones: List<WordHomophone> = emptyList(),
    userDefinitions: List<Definition> = emptyList(),
    onToggleHomophoneLike: (Long) -> Unit = {},
    loadLikersPage: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
) {
    // Order matters: loading wins over an error, and an error wins over a result, so a stale
    // result is hidden while a new lookup runs.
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
        // Each branch emits straight into the caller's column, so the result blocks share its
        // spacing.
        state.lookupResult != null -> {
            val lookupResult = state.lookupResult
            val entry = lookupResult.entry
            LookupResultBlock(
                entry = entry,
                isSaved = lookupResult.saved,
                isLoadingRelated = state.lookupRelatedLoading,
                accent = accent,
                isGenerating = isGenerating,
                onToggleFavorite = onToggleStar,
                onSpeak = remember(lookupResult, onSpeak) {
                    { onSpeak(lookupResult.entry) }
                },
                onWordClick = onSpeakText,
                onAccentChange = onAccentChange,
                onEntrySelected = onToggleRelatedStar,
                isWordKnown = isWordSaved,
                onAiMnemonic = onAiMnemonic,
                onEditMeaning = onEditMeaning,
                homophones = homophones,
                userDefinitions = userDefinitions,
                onToggleHomophoneLike = onToggleHomophoneLike,
                loadLikers = loadLikersPage,
            )
        }
        else -> {
            Text(
                text = "搜索单词，查看音标、释义和例句。",
                color = Stellar.onSurfaceVariant,
                fontSize = 15.ssp(),
            )
        }
    }
}

/**
 * Lays out a found entry as a sequence of sibling blocks (header, definitions, related words,
 * first example, image, AI button) with no wrapping container, relying on the caller's column for
 * spacing.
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
    onEditMeaning: () -> Unit,
    homophones: List<WordHomophone> = emptyList(),
    userDefinitions: List<Definition> = emptyList(),
    onToggleHomophoneLike: (Long) -> Unit = {},
    loadLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
) {
    // Word header
    WordHeader(
        entry = entry,
        saved = isSaved,
        accent = accent,
        onSpeak = onSpeak,
        onToggleSaved = onToggleFavorite,
        onAccentChange = onAccentChange
    )

    // Definitions section
    DefinitionCard(
        definitions = entry.definitions,
        userDefinitions = userDefinitions,
        onEdit = onEditMeaning,
        homophones = homophones,
        onToggleHomophoneLike = onToggleHomophoneLike,
        loadHomophoneLikers = loadLikers,
    )

    // Synonyms / near words blocks; a loading hint while none have arrived yet.
    if (entry.nearWords.isEmpty() &&
        entry.synonyms.isEmpty() &&
        entry.antonyms.isEmpty()
    ) {
        // With all three related lists empty, the hint shows only while related words load; once
        // loading ends with nothing found, the section is left out entirely.
        if (isLoadingRelated) {
            Text(
                "关联词加载中…",
                color = Stellar.onSurfaceVariant.copy(alpha = 0.85f),
                fontSize = ssp(13),
                modifier = Modifier.padding(top = sdp(8))
            )
        }
    } else {
        // Plain clicks speak the word through onWordClick, while entry clicks toggle the related
        // word's saved state via onEntrySelected.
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
        // Only the first example sentence is shown, even when the entry has more.
        val example = entry.examples.first()
        // The play button speaks the whole English sentence, not the headword.
        val onExample = remember(onWordClick, entry) { { onWordClick(example.english) } }
        ExampleCard(entry.text, example, onExample)
    }

    // Mnemonic image, only when the entry has one
    if (entry.hasImage) {
        // Fixed 160 height and 16 rounded corners, so images of any aspect are fitted into the
        // same frame.
        MnemonicImage(
            bytes = entry.imageBlob,
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(160))
                .clip(RoundedCornerShape(sdp(16)))
        )
    }

    // AI mnemonic button
    AiMnemonicButton(
        generating = isGenerating,
        highlighted = entry.hasImage,
        enabled = !isGenerating,
        onClick = onAiMnemonic,
    )
}

// Header of a word: its text, phonetic spellings, the save and speak buttons and the accent chips.
@Composable
private fun WordHeader(
    entry: VocabEntry,
    saved: Boolean,
    accent: Accent,
    onToggleSaved: () -> Unit,
    onSpeak: () -> Unit,
    onAccentChange: (Accent) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.sdp())) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) lets the word text take the width left after the star icon, so a long
            // word wraps instead of pushing the icon off.
            Column(Modifier.weight(1f)) {
                Text(
                    entry.text,
                    style = TextStyle(
                        color = Stellar.cyanSoft,
                        fontSize = 40.ssp(),
                        fontWeight = FontWeight.ExtraBold,
                        shadow = Shadow(Stellar.cyan.copy(alpha = .55f), blurRadius = 22f),
                    ),
                )
                Spacer(Modifier.height(6.sdp()))
                Row(horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
                    // Each phonetic line is shown only when non-null and non-blank, so the row can
                    // be empty for entries without IPA.
                    entry.ipaUk?.takeIf { it.isNotBlank() }?.let {
                        Text("UK [$it]", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
                    }
                    entry.ipaUs?.takeIf { it.isNotBlank() }?.let {
                        Text("US [$it]", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
                    }
                }
            }
            // The icon and its accessibility label both follow the saved flag, so the label always
            // describes the action the tap performs.
            Icon(
                if (saved) Icons.Filled.Star else Icons.Outlined.StarBorder,
                if (saved) "移出生词本" else "加入生词本",
                modifier = Modifier.size(32.sdp()).clickable(onClick = onToggleSaved),
                tint = Stellar.gold,
            )
        }

        // The speak button and accent chips sit on one row; changing the accent only reports the
        // choice, and the selected chip comes from the accent parameter.
        Row(horizontalArrangement = Arrangement.spacedBy(12.sdp()), verticalAlignment = Alignment.CenterVertically) {
            // cyan audio button
            Box(
                Modifier.size(40.sdp()).clip(CircleShape).background(Stellar.cyanBright).clickable(onClick = onSpeak),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Outlined.VolumeUp, "发音", Modifier.size(20.sdp()), tint = Stellar.onPrimary)
            }
            // accent chips
            Row(
                Modifier
                    .clip(RoundedCornerShape(20.sdp()))
                    .background(Stellar.surfaceHigh)
                    .border(1.dp, Stellar.outline.copy(alpha = .4f), RoundedCornerShape(20.sdp()))
                    .padding(3.sdp()),
            ) {
                // Exactly one chip is highlighted when accent is US or UK.
                AccentChip("US", accent == Accent.US) { onAccentChange(Accent.US) }
                AccentChip("UK", accent == Accent.UK) { onAccentChange(Accent.UK) }
            }
        }
    }
}

private fun onUsAccentPicked(setAccent: (Accent) -> Unit) = setAccent(Accent.US)
private fun onUkAccentPicked(setAccent: (Accent) -> Unit) = setAccent(Accent.UK)
/**
 * A pill-shaped toggle label; background, click area and highlight include the padding because
 * padding is applied last.
 */
@Composable
private fun AccentChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(label, fontSize = 11.ssp(), fontWeight = FontWeight.Bold, letterSpacing = 0.08.em,
        color = if (selected) Stellar.onPrimary else Stellar.onSurfaceVariant,
        modifier = Modifier.clip(RoundedCornerShape(16.sdp())).background(if (selected) Stellar.cyan else Color.Transparent).clickable(onClick = onClick).padding(horizontal = 14.sdp(), vertical = 6.sdp()))
}

@Composable
private fun DefinitionCard(
    definitions: List<Definition>,
    userDefinitions: List<Definition> = emptyList(),
    onEdit: () -> Unit,
    homophones: List<WordHomophone> = emptyList(),
    onToggleHomophoneLike: (Long) -> Unit = {},
    loadHomophoneLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
) {
    // 词条自带释义：不含自建词条。
    val nativeDefinitions = remember(definitions) { definitions.filterNot { it.isUserAdded } }
    // 我的补充：展示侧再过滤空占位；为空时退回 definitions 中的自建词条。
    val supplementDefinitions = remember(definitions, userDefinitions) {
        // Placeholder notes with blank meaning are skipped; this is the same split
        // mergedLookupDefinitions uses, so the card and the edit dialog list the same notes.
        userDefinitions.filter { it.isUserAdded && it.meaning.isBlank().not() }
            .ifEmpty { definitions.filter { it.isUserAdded } }
    }
    // When neither list has anything, a single placeholder line replaces both sections.
    val hasDefinitionContent = nativeDefinitions.isNotEmpty() || supplementDefinitions.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .stellarGlass()
            .padding(18.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (hasDefinitionContent.not()) {
            Text("暂无释义", color = Stellar.onSurfaceVariant, fontSize = 16.ssp)
        } else {
            nativeDefinitions.forEachIndexed { index, definition ->
                if (index > 0) Spacer(Modifier.height(12.sdp))
                StellarDefinitionRow(definition)
            }
            // 我的补充：与 native 之间用细线 + 小标签分隔。
            if (supplementDefinitions.isNotEmpty()) {
                // The divider and label are drawn only when native definitions precede the notes;
                // notes alone appear without them.
                if (nativeDefinitions.isNotEmpty()) {
                    Spacer(Modifier.height(14.sdp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Stellar.outline.copy(alpha = 0.35f)),
                    )
                    Spacer(Modifier.height(10.sdp))
                    Text(
                        text = "我的补充",
                        color = Stellar.onSurfaceVariant,
                        fontSize = 11.ssp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.08.em,
                    )
                    Spacer(Modifier.height(10.sdp))
                }
                supplementDefinitions.forEachIndexed { index, definition ->
                    if (index > 0) Spacer(Modifier.height(12.sdp))
                    StellarDefinitionRow(definition, isUserAdded = true)
                }
            }
        }
        // 谐音助记：最多展示 3 条。
        if (homophones.isNotEmpty()) {
            Spacer(Modifier.height(14.sdp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Stellar.gold.copy(alpha = 0.35f)),
            )
            Spacer(Modifier.height(10.sdp))
            Text(
                text = "谐音助记",
                color = Stellar.gold,
                fontSize = 11.ssp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.08.em,
            )
            Spacer(Modifier.height(10.sdp))
            // Any homophones past the third are not shown here.
            homophones.take(3).forEachIndexed { index, homophone ->
                if (index > 0) Spacer(Modifier.height(8.sdp))
                HomophoneTipRow(
                    homophone = homophone,
                    onClickStar = { onToggleHomophoneLike(homophone.id) },
                    loadLikers = loadHomophoneLikers?.let { load -> { page -> load(homophone.id, page) } },
                )
            }
        }
        // The divider and edit row are drawn in every case, so editing is reachable even when the
        // card shows the placeholder.
        Spacer(Modifier.height(14.sdp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Stellar.outline.copy(alpha = 0.35f)),
        )
        // The full-width row is the tap target, not only the icon and label.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.sdp).clickable(onClick = onEdit),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Edit, null, Modifier.size(14.sdp), Stellar.cyan)
            Spacer(Modifier.width(4.sdp))
            Text("编辑释义", color = Stellar.cyan, fontSize = 11.ssp, fontWeight = FontWeight.Bold, letterSpacing = 0.1.em)
        }
    }
}

/**
 * 例句卡片：英文例句（高亮词头）、中文译文，以及一个朗读按钮，点击时调用 [onClick]。
 */
@Composable
private fun ExampleCard(
    headword: String,
    sentence: ExampleSentence,
    onClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "例句",
            color = Stellar.onSurfaceVariant,
            fontSize = 11.ssp(),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.12.em
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .stellarGlass()
                .padding(18.sdp()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The headword is passed so its occurrences in the sentence are drawn in the headword
            // colour.
            Text(
                text = highlightHeadword(sentence.english, headword, Stellar.headword),
                color = Stellar.onSurface,
                fontSize = 16.ssp(),
                lineHeight = 26.ssp()
            )
            Spacer(Modifier.height(10.sdp()))
            Text(
                text = sentence.chinese,
                color = Stellar.onSurfaceVariant.copy(alpha = 0.85f),
                fontSize = 14.ssp(),
                lineHeight = 22.ssp()
            )
            Spacer(Modifier.height(14.sdp()))
            // Only the play row is clickable; tapping the sentence text does nothing.
            Row(
                modifier = Modifier.clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.PlayCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.sdp()),
                    tint = Stellar.cyan
                )
                Spacer(Modifier.width(6.sdp()))
                Text(
                    "朗读",
                    color = Stellar.cyan,
                    fontSize = 11.ssp(),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun AiMnemonicButton(
    generating: Boolean,
    highlighted: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Dashed rounded outline drawn behind the button content
    val dash = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f)
    val strokeColor = Stellar.cyan.copy(alpha = 0.55f)
    val borderDrawer: DrawScope.() -> Unit =
        remember(dash, strokeColor) {
            {
                // Corner radius matches the 16 clip shape so the dashed outline follows the
                // rounded edge.
                drawRoundRect(
                    color = strokeColor,
                    style = Stroke(width = 2.dp.toPx(), pathEffect = dash),
                    cornerRadius = CornerRadius(16.dp.toPx(), 16.dp.toPx()),
                )
            }
        }
    // The label switches while a generation runs; enabled is passed separately so the caller
    // decides when taps are ignored.
    val label =
        when {
            generating -> "生成中…"
            else -> "AI 助记配图"
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.sdp))
                .drawBehind(borderDrawer)
                .background(Stellar.glass)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = 16.sdp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.AutoAwesome,
            contentDescription = null,
            tint = Stellar.pink,
            modifier = Modifier.size(20.sdp),
        )
        Spacer(Modifier.width(10.sdp))
        Text(
            text = label,
            color = Stellar.onSurface,
            fontSize = 18.ssp,
            fontWeight = FontWeight.Bold,
        )
    }
}
