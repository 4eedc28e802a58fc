/*
 * Builds the settings page as rows drawn by SettingsRow, with plain functions for the work behind
 * them. Study settings change only through onChange, while the reminder, biometric, account and
 * update rows go through the activity-scoped VocabViewModel. The update path runs in two steps
 * that share state: checkForUpdate fills the dialog fields and pendingUpdate, and confirming the
 * dialog passes pendingUpdate to downloadUpdate. downloadUpdate saves the package under the cache
 * directory, moves the progress bar, and opens it with an ACTION_VIEW intent. Each step refuses to
 * start while checkingUpdate or updateDownloading says one is already running.
 */
package com.vellerio.wordbuddy.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.AppUpdateInfo
import com.vellerio.wordbuddy.data.AppUpdater
import com.vellerio.wordbuddy.data.StudySettings
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.ui.BiometricLoginToggle
import com.vellerio.wordbuddy.ui.DailyReminderToggle
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.ui.applyDailyReminder
import com.vellerio.wordbuddy.ui.components.StellarConfirmDialog
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings page: accent, light scheme, daily reminder, cache, update check, and for a signed-in
 * user switching accounts and signing out. Changes of [settings] go through [onChange]; the
 * reminder, cache, update and account rows act through the activity's [VocabViewModel].
 */
@Composable
fun AppSettingsScreen(
    settings: StudySettings,
    onBack: () -> Unit,
    onChange: (StudySettings.() -> StudySettings) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "设置",
) {
    val context = LocalContext.current
    // viewModel() with no owner is scoped to the nearest ViewModelStoreOwner, so this shares the
    // model with other screens under the same owner.
    val model: VocabViewModel = viewModel()
    val scope = rememberCoroutineScope()
    // Whether the permission was granted goes straight to applyDailyReminder.
    val reminderPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        applyDailyReminder(model, context, granted)
    }
    val onDailyReminder = remember(model, reminderPermission) { DailyReminderToggle(model, context, reminderPermission) }
    // A context that is not a FragmentActivity passes null here.
    val onBiometricLogin = remember(model) {
        BiometricLoginToggle(model, context as? FragmentActivity, context, model.biometricUnlocked)
    }

    // Empty until the size has been computed, so the row first reads 缓存 with no figure.
    val cacheLabel = remember { mutableStateOf("") }
    val cacheBusy = remember { mutableStateOf(false) }
    val showClearCacheConfirm = remember { mutableStateOf(false) }
    // Keyed on Unit, so the size is computed once when the page enters composition.
    LaunchedEffect(Unit) { refreshCacheSize(scope, context, cacheLabel) }

    val session by model.session.collectAsState()
    val accounts by model.switchAccounts.collectAsState()
    val checkingUpdate = remember { mutableStateOf(false) }
    val updateDownloading = remember { mutableStateOf(false) }
    val updateProgress = remember { mutableFloatStateOf(0f) }
    val detailTitle = remember { mutableStateOf("") }
    val detailConfirm = remember { mutableStateOf("") }
    val detailDismiss = remember { mutableStateOf("") }
    // Non-null opens the details dialog. The title and button texts above are filled in before it
    // is set.
    val detailMessage = remember { mutableStateOf<String?>(null) }
    val pendingUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Takes the same arguments as checkForUpdate and is remembered per model.
    val onCheckUpdate = remember(model) {
        CheckForUpdateAction(
            context, scope, checkingUpdate, updateDownloading, model.api, detailTitle, detailConfirm,
            detailDismiss, pendingUpdate, detailMessage,
        )
    }

    Column(
        modifier
            .fillMaxSize()
            .stellarScreenBackground()
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(Modifier.fillMaxWidth().height(sdp(44)).padding(horizontal = sdp(16)), verticalAlignment = Alignment.CenterVertically) {
            Text("返回", color = Stellar.cyan, fontSize = 15.ssp(), modifier = Modifier.clickable(onClick = onBack))
            Spacer(Modifier.weight(1f))
            Text(title, color = Stellar.onSurface, fontSize = 17.ssp(), fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(sdp(30)))
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(sdp(16)),
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            SettingsRow("发音") {
                // US shows as 美音, and every other accent shows as 英音.
                Accent.entries.forEach { accent ->
                    val selected = settings.accent == accent
                    Text(
                        text = if (accent == Accent.US) "美音" else "英音",
                        color = if (selected) Stellar.onPrimary else Stellar.onSurfaceVariant,
                        fontSize = 14.ssp(),
                        modifier = Modifier
                            .padding(start = sdp(8))
                            .background(if (selected) Stellar.cyan else Stellar.surfaceHigh)
                            .clickable { onChange { copy(accent = accent) } }
                            .padding(horizontal = sdp(12), vertical = sdp(6)),
                    )
                }
            }
            SettingsRow("浅色模式") {
                SettingsSwitch(settings.lightTheme) { on -> onChange { copy(lightTheme = on) } }
            }
            SettingsRow("每日学习提醒") {
                SettingsSwitch(settings.dailyReminder, onDailyReminder)
            }
            SettingsRow("指纹登录") {
                SettingsSwitch(settings.biometricLogin, onBiometricLogin)
            }
            SettingsRow("缓存 ${cacheLabel.value}") {
                Text(
                    text = if (cacheBusy.value) "清除中…" else "清除",
                    color = Stellar.cyan,
                    fontSize = 14.ssp(),
                    modifier = Modifier.clickable(enabled = !cacheBusy.value) { showClearCacheConfirm.value = true },
                )
            }
            SettingsRow("检查更新") {
                Text(
                    text = if (checkingUpdate.value) "检查中…" else "当前版本 ${AppUpdater.VERSION_CODE}",
                    color = Stellar.cyan,
                    fontSize = 14.ssp(),
                    modifier = Modifier.clickable(enabled = !checkingUpdate.value, onClick = onCheckUpdate),
                )
            }
            // A guest sees neither account switching nor sign-out.
            if (!session.isGuest) {
                // The current user is left out, and the row is hidden when no other account
                // remains.
                val others = accounts.filter { it.userId != session.userId }
                if (others.isNotEmpty()) SettingsRow("切换账号") {
                    Column(horizontalAlignment = Alignment.End) {
                        others.forEach { account ->
                            Text(account.displayName.orEmpty(), color = Stellar.cyan, fontSize = 14.ssp(), modifier = Modifier.clickable { model.switchAccount(account.userId) })
                        }
                    }
                }
                SettingsRow("退出登录") {
                    // Signs out first, then leaves the page.
                    Text("退出", color = Stellar.cyan, fontSize = 14.ssp(), modifier = Modifier.clickable { model.signOut(); onBack() })
                }
            }
            // Visible only while a package downloads. Its value comes from updateProgress.
            if (updateDownloading.value) {
                LinearProgressIndicator(progress = { updateProgress.floatValue }, modifier = Modifier.fillMaxWidth(), color = Stellar.cyan)
            }
        }
    }

    // cacheBusy is set before the coroutine starts, so the 清除 row is disabled at once.
    if (showClearCacheConfirm.value) {
        StellarConfirmDialog(
            title = "清除缓存",
            message = "将删除已缓存的图片、音频和视频，需要时会重新下载。",
            confirmText = "清除",
            isDanger = true,
            onDismiss = { showClearCacheConfirm.value = false },
            onConfirm = {
                cacheBusy.value = true
                scope.launch(Dispatchers.Main) { ClearCacheAction(context, cacheBusy, showClearCacheConfirm, scope, cacheLabel)() }
            },
        )
    }
    // A single dialog serves failure, no update and new release. Confirming closes it and starts a
    // download only when pendingUpdate holds a release, which is set only in the new-release case.
    detailMessage.value?.let { message ->
        StellarConfirmDialog(
            title = detailTitle.value,
            message = message,
            confirmText = detailConfirm.value,
            cancelText = detailDismiss.value,
            onDismiss = { detailMessage.value = null },
            onConfirm = {
                detailMessage.value = null
                pendingUpdate.value?.let { downloadUpdate(context, scope, it, updateDownloading, updateProgress) }
            },
        )
    }
}

@Composable
private fun SettingsRow(label: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().stellarGlass().padding(horizontal = sdp(16), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes each row's control to the right edge.
        Text(label, color = Stellar.onSurface, fontSize = 15.ssp(), modifier = Modifier.weight(1f))
        trailing()
    }
}

@Composable
private fun SettingsSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Box {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Stellar.cyan, checkedThumbColor = Stellar.onPrimary),
        )
    }
}

/** Recomputes the cache label off the main thread. */
internal fun refreshCacheSize(scope: CoroutineScope, context: Context, cacheLabel: MutableState<String>) {
    // The label is computed on the IO dispatcher, then assigned back on the scope's own
    // dispatcher.
    scope.launch {
        cacheLabel.value = withContext(Dispatchers.IO) { CacheLabelLoader(context)() }
    }
}

/** Asks the server for the latest release and fills the dialog: an offer, or "already latest". */
internal fun checkForUpdate(
    context: Context,
    scope: CoroutineScope,
    checkingUpdate: MutableState<Boolean>,
    updateDownloading: MutableState<Boolean>,
    api: WordBuddyApi,
    detailTitle: MutableState<String>,
    detailConfirm: MutableState<String>,
    detailDismiss: MutableState<String>,
    pendingUpdate: MutableState<AppUpdateInfo?>,
    detailMessage: MutableState<String?>,
) {
    // No second check while a check or a download is running.
    if (checkingUpdate.value || updateDownloading.value) return
    checkingUpdate.value = true
    scope.launch {
        // Any exception from fetchLatest is captured in the Result instead of escaping the
        // coroutine.
        val info = runCatching { AppUpdater.fetchLatest(api) }
        // Cleared before the outcome is shown, so the row's label returns even on failure.
        checkingUpdate.value = false
        val latest = info.getOrNull()
        // Failure is tested first. An offer needs a non-null result with hasUpdate, and everything
        // else reads as already up to date. In each branch detailMessage is written last, because
        // that write is what shows the dialog.
        when {
            info.isFailure -> {
                pendingUpdate.value = null
                detailTitle.value = "检查更新失败"
                detailConfirm.value = "知道了"
                detailDismiss.value = "关闭"
                detailMessage.value = info.exceptionOrNull()?.message ?: "网络异常"
            }
            latest != null && latest.hasUpdate -> {
                pendingUpdate.value = latest
                detailTitle.value = "发现新版本 ${latest.versionName}"
                detailConfirm.value = "立即更新"
                detailDismiss.value = "稍后"
                // Blank release notes fall back to a short default line.
                detailMessage.value = latest.notes.ifBlank { "新版本已发布。" }
            }
            else -> {
                pendingUpdate.value = null
                detailTitle.value = "检查更新"
                detailConfirm.value = "好的"
                detailDismiss.value = "关闭"
                detailMessage.value = "已是最新版本"
            }
        }
    }
}

/** Downloads the release's package into the cache, reporting progress, and hands it to the package installer. */
internal fun downloadUpdate(
    context: Context,
    scope: CoroutineScope,
    info: AppUpdateInfo,
    updateDownloading: MutableState<Boolean>,
    updateProgress: MutableFloatState,
) {
    // Ignored when a download is already running or the release has no URL.
    if (updateDownloading.value || info.downloadUrl.isBlank()) return
    updateDownloading.value = true
    scope.launch(Dispatchers.Main) {
        // The file is named by version code, so a later download of the same version writes over
        // it.
        val target = File(context.cacheDir, "updates/wordbuddy-${info.versionCode}.apk")
        val result = runCatching {
            withContext(Dispatchers.IO) {
                target.parentFile?.mkdirs()
                // A URL not starting with http is taken as relative and appended to the API base
                // URL without its trailing slash.
                val url = if (info.downloadUrl.startsWith("http")) info.downloadUrl else WordBuddyApi().baseUrl.trimEnd('/') + info.downloadUrl
                val con = URI(url).toURL().openConnection() as HttpURLConnection
                try {
                    // contentLengthLong is -1 when the server sends no length. Raising it to at
                    // least 1 keeps the division below away from zero and negative numbers.
                    val total = con.contentLengthLong.coerceAtLeast(1L)
                    con.inputStream.use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // Posts progress after every chunk. For example, 8192 of 81920
                                // bytes gives 0.1.
                                withContext(Dispatchers.Main) { UpdateProgressSetter(done.toFloat() / total, updateProgress)() }
                            }
                        }
                    }
                } finally {
                    // Disconnects whether the copy finished or threw.
                    con.disconnect()
                }
            }
        }
        // Cleared after either outcome, re-enabling further checks and downloads.
        updateDownloading.value = false
        android.widget.Toast.makeText(
            context,
            if (result.isSuccess) "新版本已下载" else "下载失败：${result.exceptionOrNull()?.message}",
            android.widget.Toast.LENGTH_SHORT,
        ).show()
        if (result.isSuccess) {
            // The file is shared through a FileProvider under the authority
            // packageName.fileprovider. The read grant lets the installer open it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }
}
