package com.vellerio.wordbuddy.ui.lookup

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.ui.VocabUiState
import com.vellerio.wordbuddy.ui.components.EditMeaningDialog
import com.vellerio.wordbuddy.ui.components.ImageSourceDialog
import com.vellerio.wordbuddy.ui.components.rememberImagePickerLauncher
import com.vellerio.wordbuddy.ui.design.sdp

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
    onLikersPageChanged: (Long) -> Unit = {},
    loadHomophoneLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
    onOpenBuddies: (() -> Unit)? = null,
    onOpenProfile: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    var showImageSource by remember { mutableStateOf(false) }
    var showEditMeaning by remember { mutableStateOf(false) }
    val entryText = ui.lookupResult?.entry?.text
    val entryDefinitions = ui.lookupResult?.entry?.definitions.orEmpty()
    // Closes the source dialog before forwarding the picked uri, so a picked image never leaves
    // the dialog open.
    val pickImage = remember(onPickLookupImage) {
        { uri: Uri ->
            showImageSource = false
            onPickLookupImage(uri)
        }
    }
    val launchImagePicker = rememberImagePickerLauncher(pickImage)

    // Keyed only on the word text, so the loads rerun when a different word is shown, not when its
    // definitions change. entryDefinitions is read at launch time. With no entry, nothing is
    // loaded.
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
        // The decorative circles are drawn only when no wallpaper image covers the background.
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

        // imePadding lifts the content above the on-screen keyboard while the search box is
        // focused.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The buddy button has a content description only when a handler exists.
            HomeProfileHeader(
                onOpenBuddies = onOpenBuddies,
                buddyContentDescription = if (onOpenBuddies != null) "你的词搭子" else null,
                onOpenProfile = onOpenProfile,
            )
            // weight(1f) gives this column the height left under the header. Only the column
            // scrolls, and the header stays fixed.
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
                    query = ui.lookupQuery,
                    onQueryChange = onQuery,
                    onSubmit = onSubmit
                )
                val accent = ui.settings.accent
                // canEditMeaning is called at click time, so a permission change after composition
                // still applies. Without permission, the click does nothing.
                val onImageClick = remember(canEditMeaning) {
                    {
                        if (canEditMeaning()) {
                            showImageSource = true
                        }
                    }
                }
                val onEditMeetingClick = remember {
                    { showEditMeaning = true }
                }
                LookupContent(
                    state = ui,
                    accent = accent,
                    onToggleStar = onToggleStar,
                    onSpeak = onSpeak,
                    onSpeakText = onSpeakText,
                    onChangeAccent = onChangeAccent,
                    onToggleRelatedStar = onToggleRelatedStar,
                    isRelatedWordSaved = isRelatedWordSaved,
                    onImageClick = onImageClick,
                    onEditMeaningClick = onEditMeetingClick,
                    imageBusy = ui.imageBusy,
                    homophones = homophones,
                    lookupDefinitions = lookupDefinitions,
                    onLikersPageChanged = onLikersPageChanged,
                    loadHomophoneLikers = loadHomophoneLikers
                )
                // Adds bottom space beyond the 22-unit gap from spacedBy, so the last card does
                // not touch the screen edge.
                Spacer(Modifier.height(sdp(8)))
            }
        }
    }

    // Composed after the Box, so the dialog draws above the whole screen rather than inside the
    // scrolling column.
    if (showImageSource) {
        val imageBusy = ui.imageBusy
        val imageError = ui.imageError
        val onGenerateAi = remember(onGenerateAiForLookup) {
            { prompt: String ->
                onGenerateAiForLookup(prompt)
            }
        }
        // Clears the error before hiding, so reopening the dialog does not show an error from an
        // earlier attempt.
        val onDismissImageSource = remember(onClearImageError) {
            {
                onClearImageError()
                showImageSource = false
            }
        }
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

    val entry = ui.lookupResult?.entry
    // The dialog needs a current entry. If the result clears while the dialog is open, it
    // disappears but showEditMeaning stays true, so it reappears with the next entry.
    if (showEditMeaning && entry != null) {
        val entryText = entry.text
        // The editor is seeded with the entry's definitions merged with the loaded lookup
        // definitions, not the raw entry list.
        val notesDefinitions = mergedLookupDefinitions(entry.definitions, lookupDefinitions)
        val onDismissEditMeaning = remember {
            { showEditMeaning = false }
        }
        // Keyed on entry so the change checks compare against the entry now shown, not the one
        // present when the dialog first opened.
        val onSaveEditMeaning = remember(
            onSaveUserNotes,
            entry,
            onUpdateDefinitions,
            onSaveMeaning,
        ) {
            { definitions: List<Definition>, meaning: String ->
                val trimmedMeaning = meaning.trim()
                val meaningChanged = trimmedMeaning != entry.meaning.trim()
                // Uses list equality, so the entry's definitions are only rewritten when some item
                // differs or the order changes.
                val notesChanged = definitions != entry.definitions
                if (notesChanged) {
                    onUpdateDefinitions(entry.id, definitions)
                }
                // Notes are saved on every confirm, even when the definitions equal the entry's
                // own.
                onSaveUserNotes(entryText, definitions)
                // A blank meaning is never saved, so clearing the text cannot erase a meaning. A
                // meaning that differs only by surrounding whitespace also counts as unchanged.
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
            onLikersPageChanged = onLikersPageChanged,
            loadHomophoneLikers = loadHomophoneLikers,
            canEditNotes = true,
        )
    }
}
