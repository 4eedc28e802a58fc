/*
 * Composes the app's main screen: a tab area above a bottom tab bar, with further layers drawn
 * above them. In drawing order these are the card screen, the points pages, the notebook-order and
 * lens pages, the account, tools and settings panels, the update prompt and the sign-in layer.
 * Navigation state is a set of MutableState flags plus one Overlay value, all held in HotWordsRoot
 * and handed down. Any child that sets one of them changes what is drawn on the next
 * recomposition. MainTabBar switches tabs, and UpdatePrompt offers a release found at start.
 */
package com.vellerio.wordbuddy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.vellerio.wordbuddy.data.AppUpdateInfo
import com.vellerio.wordbuddy.data.AppUpdater
import com.vellerio.wordbuddy.ui.academy.rememberAcademyNewsLauncher
import com.vellerio.wordbuddy.ui.components.MainTab
import com.vellerio.wordbuddy.ui.components.StellarConfirmDialog
import com.vellerio.wordbuddy.ui.card.CardModeScreen
import com.vellerio.wordbuddy.ui.design.DesignScaleProvider
import com.vellerio.wordbuddy.ui.design.FoldableDualPaneRow
import com.vellerio.wordbuddy.ui.design.LocalFoldableLayout
import com.vellerio.wordbuddy.ui.design.FoldableLayoutProvider
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.lens.SmartLensScreen
import com.vellerio.wordbuddy.ui.list.NotebookOrderScreen
import com.vellerio.wordbuddy.ui.list.WordListScreen
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import com.vellerio.wordbuddy.ui.settings.ModeSettingsScreen
import com.vellerio.wordbuddy.ui.settings.downloadUpdate
import com.vellerio.wordbuddy.ui.shorts.ShortsScreen
import com.vellerio.wordbuddy.ui.theme.HotWordsTheme

/**
 * The whole main screen: the tabs, the pages drawn over them, and the sign-in screen. Each
 * feature's screen is joined here to the model's state and actions.
 */
@Composable
fun HotWordsRoot(model: VocabViewModel, modifier: Modifier = Modifier, onClose: () -> Unit) {
    val ui by model.ui.collectAsState()
    val session by model.session.collectAsState()
    // The session is read two ways. As a delegated value it feeds children that take a
    // UserSession. As the State itself it goes to FavoriteCardAction, which holds it and so can
    // read the session current when it runs rather than the one at creation.
    val sessionState = model.session.collectAsState()
    val notebooks by model.notebooks.collectAsState()
    val context = LocalContext.current
    val tab = rememberSaveable { mutableStateOf(MainTab.Home) }
    // The tab and the show-flags use rememberSaveable, so they survive a configuration change.
    // overlay uses plain remember and comes back as Overlay.None after one.
    val overlay = remember { mutableStateOf<Overlay>(Overlay.None) }
    val showLogin = rememberSaveable { mutableStateOf(false) }
    val loginHint = rememberSaveable { mutableStateOf("") }
    val showAppSettings = rememberSaveable { mutableStateOf(false) }
    val showAccountProfile = rememberSaveable { mutableStateOf(false) }
    val showShortsLookup = rememberSaveable { mutableStateOf(false) }
    val showTools = rememberSaveable { mutableStateOf(false) }
    val showDouyinTool = rememberSaveable { mutableStateOf(false) }
    val showKuaishouTool = rememberSaveable { mutableStateOf(false) }
    // Entry points from the 我的 tab; each page's own screen draws itself when its flag is set.
    val showPointsMall = rememberSaveable { mutableStateOf(false) }
    val showAcademy = rememberSaveable { mutableStateOf(false) }

    val promptedVersion = rememberSaveable { mutableIntStateOf(0) }
    val updatePrompt = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // This runs on every entry into composition, including after a configuration change.
    // promptedVersion is the one of its two states that survives that change.
    LaunchedEffect(Unit) { checkForUpdate(context, promptedVersion, updatePrompt) }

    // Each login error is passed to LoginErrorCollector, which is handed the sign-in flags, the
    // tab, the overlay and the panel flags.
    LaunchedEffect(model) {
        model.loginErrors.collect(
            LoginErrorCollector(
                context, showLogin, loginHint, tab, overlay, showAppSettings, showAccountProfile,
                showShortsLookup, showTools, showDouyinTool, showKuaishouTool,
            ),
        )
    }

    val card by model.card.collectAsState()
    val words = model.words.collectAsState()
    // This is created once per model and shared by the word list, the split-view card pane and the
    // full-screen card.
    val onFavoriteCard = remember(model) { FavoriteCardAction(model, sessionState, loginHint, showLogin, context) }

    HotWordsTheme(light = ui.settings.lightTheme) {
        FoldableLayoutProvider(modifier) {
            // This is read inside FoldableLayoutProvider, where LocalFoldableLayout is provided.
            // It decides whether the Words tab shows the list and the card side by side.
            val splitView = LocalFoldableLayout.current.shouldUseDualPane
            DesignScaleProvider {
                Box(Modifier.fillMaxSize().stellarScreenBackground()) {
                    Column(Modifier.fillMaxSize()) {
                        // weight(1f) gives the tab content all the height the tab bar leaves.
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            when (tab.value) {
                                // The trailing lambda is the profile action: it switches to the
                                // Profile tab instead of opening an overlay.
                                MainTab.Home -> HomeLookupTab(model, ui, session, onOpenLens = { overlay.value = Lens }) { tab.value = MainTab.Profile }
                                MainTab.Words -> {
                                    val wordList = @Composable {
                                        WordListScreen(
                                            model,
                                            onSpeak = SpeakRef(model),
                                            onFavorite = onFavoriteCard,
                                            onRequireLogin = { loginHint.value = it; showLogin.value = true },
                                            onOpenNotebookOrder = { overlay.value = NotebookOrder },
                                        )
                                    }
                                    if (splitView) {
                                        // This is keyed on the list value, so each new list
                                        // cancels the previous run and starts a new one.
                                        LaunchedEffect(words.value) { NotebookSplitOpener(true, model, words).open() }
                                        FoldableDualPaneRow(listPane = wordList, detailPane = {
                                            if (card != null) CardModeScreen(model, onBack = model::closeCard, onFavorite = onFavoriteCard)
                                        })
                                    } else {
                                        wordList()
                                    }
                                }
                                MainTab.Shorts -> ShortsScreen(session.token, onRequireLogin = { showLogin.value = true })
                                MainTab.Profile -> ProfileTab(
                                    model, session, showLogin, showAccountProfile, showAppSettings, showPointsMall, showAcademy, showTools,
                                )
                            }
                        }
                        MainTabBar(tab)
                    }

                    // region overlays
                    if (card != null && !(splitView && tab.value == MainTab.Words)) {
                        // In split view on the Words tab, the card already sits in the detail
                        // pane. Everywhere else it is drawn full screen here; for example, split
                        // view on the Home tab still draws it here. While it is shown, back closes
                        // the card.
                        BackHandler { model.closeCard() }
                        CardModeScreen(model, onBack = model::closeCard, onFavorite = onFavoriteCard)
                    }
                    // GiftsOverlays draws nothing unless overlay holds a points page. Any points
                    // change calls model.refreshCheckIn.
                    GiftsOverlays(overlay, showPointsMall, session, onLogin = { showLogin.value = true }, onPointsChanged = model::refreshCheckIn)
                    if (overlay.value == NotebookOrder) {
                        // The first lambda passes the new order to reorderNotebooks; the trailing
                        // one closes the page.
                        NotebookOrderScreen(notebooks, { model.reorderNotebooks(it) }) { overlay.value = Overlay.None }
                    }
                    if (overlay.value == Lens) SmartLensScreen(onBack = { overlay.value = Overlay.None })
                    // 我的 → 词搭子学院 opens the news quiz; its "返回首页" comes back to the home tab.
                    val openAcademyNews = rememberAcademyNewsLauncher(onReturnHome = { tab.value = MainTab.Home })
                    // The flag is reset to false before the page opens. The next tap can then set
                    // it true again and restart this effect.
                    LaunchedEffect(showAcademy.value) { if (showAcademy.value) { showAcademy.value = false; openAcademyNews() } }
                    // endregion

                    // region settings and account panels
                    if (showAccountProfile.value) {
                        // The panel's own back action clears the flag that keeps it composed.
                        AccountProfilePanel(model, session, onBack = { showAccountProfile.value = false })
                    }
                    // ToolsPanel receives the flags themselves and decides whether to draw. The
                    // account and settings flags, by contrast, are checked here.
                    ToolsPanel(session, showTools, showDouyinTool, showKuaishouTool)
                    if (showAppSettings.value) {
                        BackHandler { showAppSettings.value = false }
                        ModeSettingsScreen(
                            settings = ui.settings,
                            onBack = { showAppSettings.value = false },
                            onChange = remember(model) { UpdateSettingsRef(model) },
                        )
                    }
                    // This draws nothing while updatePrompt is null.
                    UpdatePrompt(updatePrompt)
                    // endregion

                    // region sign-in
                    SignInLayer(
                        model, session, ui.settings.biometricLogin, showLogin, loginHint, model.biometricUnlocked,
                    )
                    // endregion
                }
            }
        }
    }

    // Back returns to Home from another tab only while overlay is Overlay.None. The show-flag
    // pages are not part of this condition.
    BackHandler(enabled = overlay.value == Overlay.None && tab.value != MainTab.Home) {
        tab.value = MainTab.Home
    }
}

/** The bottom bar: one label per [MainTab], the selected one in the accent colour. */
@Composable
private fun MainTabBar(tab: MutableState<MainTab>) {
    // Every label takes weight(1f), so the tabs share the width equally. The navigation-bar inset
    // padding keeps the labels above the system bar.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Stellar.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(vertical = sdp(10)),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Labels follow the declaration order of MainTab. Tapping the selected tab writes the same
        // value again and changes nothing.
        MainTab.entries.forEach { item ->
            val selected = tab.value == item
            Text(
                text = item.label,
                color = if (selected) Stellar.cyan else Stellar.tabInactive,
                fontSize = 14.ssp(),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .clickable { tab.value = item }
                    .padding(vertical = sdp(4)),
            )
        }
    }
}

/** Offers a new release found at start: update now, later, or skip this version for good. */
@Composable
private fun UpdatePrompt(updatePrompt: MutableState<AppUpdateInfo?>) {
    val context = LocalContext.current
    // Kept while the prompt is closed, so that 立即更新's download outlives it.
    val scope = rememberCoroutineScope()
    // downloading and progress live in this composable, not in the dialog. They therefore persist
    // after the dialog closes, for as long as UpdatePrompt stays composed.
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // The states above are created before this early return, so they keep their place in
    // composition even while no release is offered.
    val info = updatePrompt.value ?: return
    // Dismissing only closes the prompt. Skipping records the versionCode with AppUpdater and then
    // closes. Confirming closes the prompt first and then starts downloadUpdate in the kept scope.
    StellarConfirmDialog(
        title = "发现新版本 ${info.versionName}",
        message = info.notes.ifBlank { "新版本已发布。" },
        confirmText = "立即更新",
        cancelText = "跳过此版本",
        onDismiss = { updatePrompt.value = null },
        onConfirm = {
            updatePrompt.value = null
            downloadUpdate(context, scope, info, downloading, progress)
        },
        onCancel = {
            AppUpdater.skip(context, info.versionCode)
            updatePrompt.value = null
        },
    )
}
