/*
 * Connects the profile, account and tools screens to VocabViewModel. Each composable collects the
 * model flows it needs as Compose state and hands its screen callbacks that either call the model
 * or set one of the caller's MutableState flags. Those flags belong to the caller, so setting one
 * here only asks the root to draw that page, and pages close through the same flags. Action
 * objects are remembered per model, so a screen keeps the same callback instance across
 * recompositions while the model stays the same.
 */
package com.vellerio.wordbuddy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.ui.profile.AccountProfileScreen
import com.vellerio.wordbuddy.ui.profile.ProfileScreen
import com.vellerio.wordbuddy.ui.profile.ShortVideoDownloadScreen
import com.vellerio.wordbuddy.ui.profile.ToolsScreen

/**
 * The 我的 tab joined to the model. The other pages it leads to are flags of the root: the sign-in
 * screen, the account page, settings, the points mall, the academy and the tools.
 */
@Composable
internal fun ProfileTab(
    model: VocabViewModel,
    session: UserSession,
    showLogin: MutableState<Boolean>,
    showAccountProfile: MutableState<Boolean>,
    showAppSettings: MutableState<Boolean>,
    showPointsMall: MutableState<Boolean>,
    showAcademy: MutableState<Boolean>,
    showTools: MutableState<Boolean>,
) {
    // Each collectAsState recomposes the tab whenever its flow emits a new value.
    val checkIn by model.checkIn.collectAsState()
    val rewardVideo by model.rewardVideo.collectAsState()
    val notebooks by model.notebooks.collectAsState()
    // Remembered per model, so onExportContent and onImportContent reach the same instances while
    // the model is unchanged.
    val export = remember(model) { ExportNotebookJsonRef(model) }
    val import = remember(model) { ImportNotebookJsonRef(model) }
    // savedCount adds wordCount over every notebook not marked isSystem. For example, books of 12
    // and 30 words plus a system book of 500 give 42.
    ProfileScreen(
        session = session,
        checkIn = checkIn,
        rewardVideo = rewardVideo,
        savedCount = notebooks.filter { !it.isSystem }.sumOf { it.wordCount },
        onLogin = { showLogin.value = true },
        onOpenAccount = { showAccountProfile.value = true },
        onToggleTheme = { model.updateSettings { it.copy(lightTheme = !it.lightTheme) } },
        onOpenSettings = { showAppSettings.value = true },
        onOpenPointsMall = { showPointsMall.value = true },
        onOpenAcademy = { showAcademy.value = true },
        onOpenTools = { showTools.value = true },
        onRefreshCheckIn = remember(model) { RefreshCheckInRef(model) },
        onCheckIn = remember(model) { PerformCheckInRef(model) },
        onMakeupCheckIn = remember(model) { PerformMakeupCheckInRef(model) },
        onClaimRewardVideo = remember(model) { ClaimRewardVideoRef(model) },
        onExportContent = { export() },
        onImportContent = { import(it) },
    )
}

/** The account page over the tabs, joined to the model. */
@Composable
internal fun AccountProfilePanel(model: VocabViewModel, session: UserSession, onBack: () -> Unit) {
    // Redrawn whenever the model's account flow changes, such as after refreshAccount or a bind
    // call reloads the profile.
    val account by model.account.collectAsState()
    AccountProfileScreen(
        session = session,
        account = account,
        onBack = onBack,
        onRefresh = model::refreshAccount,
        onUploadAvatar = remember(model) { UploadAvatarRef(model) },
        onUpdateProfile = model::updateProfile,
        onChangePassword = remember(model) { ChangePasswordRef(model) },
        onVerifyLoginPassword = remember(model) { VerifyLoginPasswordAction(model) },
        onSendChangePhoneCode = remember(model) { SendChangePhoneCodeAction(model) },
        onChangePhone = remember(model) { ChangePhoneAction(model) },
        onUpdateShippingAddress = remember(model) { UpdateShippingAddressAction(model) },
        onBindInviteCode = remember(model) { BindInviteCodeAction(model) },
        onFetchInviteInfo = remember(model) { FetchInviteInfoAction(model) },
        onRefreshNetworkRegion = remember(model) { RefreshNetworkRegionRef(model) },
        onRequestAlipayAuthInfo = remember(model) { RequestAlipayAuthInfoRef(model) },
        onCompleteAlipayBind = remember(model) { CompleteAlipayBindRef(model) },
        onCompleteWechatBind = remember(model) { CompleteWechatBindRef(model) },
    )
}

/** The 工具箱 page over the tabs and, over it, the Douyin or Kuaishou download page it opens. */
@Composable
internal fun ToolsPanel(
    session: UserSession,
    showTools: MutableState<Boolean>,
    showDouyinTool: MutableState<Boolean>,
    showKuaishouTool: MutableState<Boolean>,
) {
    // While the tools flag is off, nothing is drawn and no back handler is registered. The
    // download pages therefore vanish with the tools page even if their own flags stay set.
    if (!showTools.value) return
    BackHandler { showTools.value = false }
    ToolsScreen({ showTools.value = false }, { showDouyinTool.value = true }, { showKuaishouTool.value = true })
    // Pages are drawn in list order, so with both flags set the 快手 page lies over the 抖音 one. The
    // back handler registered last takes precedence, so back closes the topmost page first.
    listOf("抖音" to showDouyinTool, "快手" to showKuaishouTool).filter { it.second.value }.forEach { (platform, show) ->
        BackHandler { show.value = false }
        // Each download page closes by clearing only its own flag, which leaves the tools page
        // beneath it.
        ShortVideoDownloadScreen(platform, session.token) { show.value = false }
    }
}
