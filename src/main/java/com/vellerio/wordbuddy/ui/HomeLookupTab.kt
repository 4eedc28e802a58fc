/*
 * Builds the home tab by collecting the model's homophone, note and saved-word flows and handing
 * LookupScreen the current state plus one callback per action. Most callbacks are wrapper objects
 * around the model, such as SubmitLookupRef, or small lambdas. Each is wrapped in remember keyed
 * on model, so LookupScreen gets the same instances across recompositions while the model stays
 * the same. Two effects run beside the screen: one shows and clears each sync error, and one runs
 * LoadHomeLookupAction once per model.
 */
package com.vellerio.wordbuddy.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.ui.lookup.LookupScreen

/** The home tab: [LookupScreen] joined to the model's lookup state and actions. */
@Composable
internal fun HomeLookupTab(model: VocabViewModel, ui: VocabUiState, session: UserSession, onOpenLens: () -> Unit, onOpenProfile: () -> Unit) {
    val homophones by model.homophones.collectAsState()
    val notes by model.lookupNotes.collectAsState()
    // Related words' stars read the shown notebook's words: a change there redraws them.
    val savedWords by model.repo.items.collectAsState()
    // A failed star, note, tip or like shows once.
    val context = LocalContext.current
    // This is keyed on the error value, so each new message starts the effect again.
    // clearSyncError then sets the value back to null, and the run on null shows nothing.
    LaunchedEffect(ui.syncError) { ui.syncError?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); model.clearSyncError() } }
    // The action is invoked with the effect's CoroutineScope. That work is cancelled when the tab
    // leaves composition and is restarted only if model changes.
    LaunchedEffect(model) { LoadHomeLookupAction(model)(this) }
    // isRelatedWordSaved is also keyed on savedWords, so a change in the notebook's items makes a
    // new instance and LookupScreen sees a changed parameter. canEditMeaning reads the token on
    // every call, so signing in or out is reflected without a new lambda.
    LookupScreen(
        ui = ui,
        mode = 0,
        userName = session.displayNickname.orEmpty(),
        onToggleTheme = remember(model) { { model.updateSettings { it.copy(lightTheme = !it.lightTheme) } } },
        onQuery = remember(model) { SetLookupQueryRef(model) },
        onSubmit = remember(model) { SubmitLookupRef(model) },
        onToggleStar = remember(model) { { model.toggleStar() } },
        onSpeak = remember(model) { SpeakRef(model) },
        onSpeakText = remember(model) { SpeakTextRef(model) },
        onChangeAccent = remember(model) { { accent -> model.updateSettings { it.copy(accent = accent) } } },
        onToggleRelatedStar = remember(model) { { entry -> model.toggleRelatedStar(entry) } },
        isRelatedWordSaved = remember(model, savedWords) { IsWordSavedRef(model) },
        onPickLookupImage = remember(model) { SetLookupImageRef(model) },
        onGenerateAiForLookup = remember(model) { GenerateAiForLookupRef(model) },
        canEditMeaning = remember(model) { { model.token().isNotBlank() } },
        onClearImageError = remember(model) { ClearImageErrorRef(model) },
        onUpdateDefinitions = remember(model) { UpdateDefinitionsRef(model) },
        homophones = homophones,
        lookupDefinitions = notes,
        onLoadHomophones = remember(model) { LoadHomophonesRef(model) },
        onLoadUserNotes = remember(model) { LoadUserNotesRef(model) },
        onSaveUserNotes = remember(model) { SaveUserNotesRef(model) },
        onSaveMeaning = remember(model) { SubmitHomophoneRef(model) },
        onToggleHomophoneLike = remember(model) { ToggleHomophoneLikeRef(model) },
        loadHomophoneLikers = remember(model) { LoadHomophoneLikersAction(model) },
        onOpenProfile = onOpenProfile,
        onOpenLens = onOpenLens,
    )
}
