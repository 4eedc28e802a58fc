/*
 * Shows point withdrawal and gates each withdrawal behind a reward ad. PointsWithdrawScreen loads
 * the settings and history through reload and lets the user pick a channel and a tier. Its button
 * plays an ad, and watchAdShowReady reports a fully watched ad to the server. Only once the server
 * accepts the report does it store the unlocked amount and open the confirmation. Confirming hands
 * the tier, the channel's account and the screen's state holders to submitWithdrawal. History rows
 * can confirm a WeChat receipt through confirmWeChatTransfer, which gets the same state holders
 * that reload uses.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.WithdrawChannel
import com.vellerio.wordbuddy.data.WithdrawConfig
import com.vellerio.wordbuddy.data.WithdrawalItem
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchWithdrawConfig
import com.vellerio.wordbuddy.data.fetchWithdrawals
import com.vellerio.wordbuddy.data.unlockWithdrawAd
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.jvm.internal.Ref

@Composable
private fun LazyItemScope.WithdrawMethodTitle() {
    Text(
        "提现方式",
        color = Stellar.onSurface,
        fontSize = ssp(15),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun LazyItemScope.WithdrawAmountTitle() {
    Text(
        "提现金额",
        color = Stellar.onSurface,
        fontSize = ssp(15),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun BackIcon() {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBackIos,
        contentDescription = "返回",
        tint = Stellar.onSurface,
    )
}

/**
 * Withdraw points: the payout channel, the amount, an ad to unlock, the confirmation, and the
 * history, where a WeChat transfer waiting for the user's receipt can be confirmed.
 */
@Composable
fun PointsWithdrawScreen(
    token: String?,
    userId: Long,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onPointsChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val api = remember { WordBuddyApi() }
    // Toasts after each request need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Starts true, so the spinner shows until the first reload finishes.
    val loading = remember { mutableStateOf(true) }
    // Message of the last failed reload, cleared by a successful one.
    val error = remember { mutableStateOf<String?>(null) }
    val config = remember { mutableStateOf<WithdrawConfig?>(null) }
    val history = remember { mutableStateOf<List<WithdrawalItem>>(emptyList()) }
    // Empty until reload picks the first channel on offer.
    val channel = remember { mutableStateOf("") }
    // The tier highlighted in the amount row; picking it alone unlocks nothing.
    val pickedFen = remember { mutableStateOf<Int?>(null) }
    // The amount unlocked by the last accepted ad; the confirmation reads its tier from this
    // value, not from pickedFen.
    val selectedFen = remember { mutableStateOf<Int?>(null) }
    // Opened only by watchAdShowReady, after the server accepts the ad report.
    val confirmOpen = remember { mutableStateOf(false) }
    // True from the tap on confirm onward; it disables the ad button and the dialog's confirm
    // button.
    val submitting = remember { mutableStateOf(false) }

    LaunchedEffect(token) {
        // Keyed on the token, so a new token triggers a reload, while a missing or blank one sends
        // the user to login.
        if (token.isNullOrBlank()) onLogin() else reload(token, scope, loading, error, api, config, history, channel)
    }
    val cfg = config.value
    val channels = cfg?.channels.orEmpty()
    // Any channel other than "wechat" uses the Alipay account.
    val account = if (channel.value == "wechat") cfg?.wechatAccount.orEmpty() else cfg?.alipayAccount.orEmpty()
    // Receives both accounts, not only the one for the current channel.
    val channelItem = PointsWithdrawItemContent(channels, channel, cfg?.wechatAccount.orEmpty(), cfg?.alipayAccount.orEmpty())
    // A tap on a history row does something only when the item carries a WeChat confirmation and a
    // token is present.
    val historyItem = WithdrawHistoryItems(history.value) { item ->
        val confirm = item.wechatConfirm
        if (confirm != null && token != null) {
            scope.launch { confirmWeChatTransfer(context, confirm, token, scope, loading, error, api, config, history, channel) }
        }
    }

    Column(modifier = modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().padding(sdp(8)), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(sdp(40)).clip(RoundedCornerShape(sdp(12))).clickable(onClick = onBack).padding(sdp(10))) { BackIcon() }
            Text("提现", color = Stellar.onSurface, fontSize = ssp(18), fontWeight = FontWeight.Bold)
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(sdp(16)),
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
        ) {
            item {
                Text("当前搭币", color = Stellar.onSurfaceVariant, fontSize = ssp(13))
                // Taken from the loaded config's points; it shows "—" before any load succeeds.
                Text(cfg?.points?.toString() ?: "—", color = Stellar.cyan, fontSize = ssp(30), fontWeight = FontWeight.Bold)
                Text("每次提现前需看完一段广告", color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                error.value?.let { Text(it, color = Stellar.pink, fontSize = ssp(12)) }
                // The small spinner shows during every reload, not only the first.
                if (loading.value) CircularProgressIndicator(Modifier.size(sdp(20)), color = Stellar.cyan)
            }
            item { WithdrawMethodTitle() }
            // Keyed by channel id, so ids must be unique, because Compose rejects duplicate keys.
            items(
                channels.size,
                key = ItemKeyProvider({ (it as WithdrawChannel).id }, channels),
                contentType = ContentTypeProvider(NullContentType, channels),
            ) { channelItem(this, it) }
            item { WithdrawAmountTitle() }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8))) {
                    // All tiers share a single row, each with an equal weight.
                    cfg?.tiers.orEmpty().forEach { tier ->
                        val picked = pickedFen.value == tier.amountFen
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(sdp(12)))
                                .border(1.dp, if (picked) Stellar.cyan else Stellar.outline.copy(0.35f), RoundedCornerShape(sdp(12)))
                                .background(if (picked) Stellar.cyan.copy(0.12f) else Stellar.surfaceContainer)
                                .clickable { pickedFen.value = tier.amountFen }
                                .padding(vertical = sdp(10)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("¥" + yuan(tier.amountFen), color = Stellar.onSurface, fontSize = ssp(15), fontWeight = FontWeight.SemiBold)
                            Text("${tier.points} 搭币", color = Stellar.onSurfaceVariant, fontSize = ssp(11))
                        }
                    }
                }
            }
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    val fen = pickedFen.value
                    // Enabled once a tier is picked and while no withdrawal is being submitted.
                    GiftsPillButton("看广告后提现", fen != null && !submitting.value) {
                        val activity = context as? Activity
                        // Does nothing when the context is not an Activity or there is no token. A
                        // new BooleanRef on each tap keeps a reward from an earlier ad from
                        // counting for this one.
                        if (fen != null && activity != null && token != null) scope.launch {
                            watchAdThenConfirm(context, activity, Ref.BooleanRef(), fen, token, scope, api, selectedFen, confirmOpen)
                        }
                    }
                }
            }
            item { Text("提现记录", color = Stellar.onSurface, fontSize = ssp(15), fontWeight = FontWeight.SemiBold) }
            // With an empty history, this text shows and the keyed items below add no rows.
            if (history.value.isEmpty()) {
                item { Text("还没有提现记录", color = Stellar.onSurfaceVariant, fontSize = ssp(13)) }
            }
            items(
                history.value.size,
                key = WithdrawHistoryKeyOf({ (it as WithdrawalItem).id }, history.value),
                contentType = WithdrawHistoryContentTypeOf(WithdrawHistoryNullContentType, history.value),
            ) { historyItem(this, it) }
        }
    }

    // The tier comes from selectedFen, so picking another tier after the ad does not change what
    // is confirmed; a selectedFen that matches no tier keeps the dialog closed.
    val tier = cfg?.tiers?.firstOrNull { it.amountFen == selectedFen.value }
    if (confirmOpen.value && cfg != null && tier != null && token != null) {
        AlertDialog(
            onDismissRequest = { confirmOpen.value = false },
            title = { Text("确认提现") },
            text = {
                Text("提现 ¥${yuan(tier.amountFen)}（消耗 ${tier.points} 搭币）到" +
                    (if (channel.value == "wechat") "微信" else "支付宝") + " " + maskPayoutAccount(account))
            },
            confirmButton = {
                TextButton(enabled = !submitting.value, onClick = {
                    submitting.value = true
                    scope.launch {
                        // Receives the user id as text, the current channel's account and the
                        // config's alipayName, along with the state holders reload takes, plus
                        // confirmOpen and submitting.
                        submitWithdrawal(
                            api, userId.toString(), account, cfg.alipayName, tier, channel, context, onPointsChanged,
                            confirmOpen, token, scope, loading, error, config, history, submitting,
                        )
                    }
                }) { Text("确认提现") }
            },
            dismissButton = { TextButton(onClick = { confirmOpen.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Converts fen to yuan with two decimals: 150 gives "1.50" and 5 gives "0.05"; the format follows
 * the device's default locale.
 */
private fun yuan(fen: Int): String = String.format("%.2f", fen / 100.0)

/** Loads the withdrawal settings and history; the chosen channel stays while it is still offered. */
internal fun reload(
    token: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: WordBuddyApi,
    config: MutableState<WithdrawConfig?>,
    history: MutableState<List<WithdrawalItem>>,
    channel: MutableState<String>,
) {
    // Set before the launch so the spinner appears at once, then cleared after success or failure.
    loading.value = true
    scope.launch {
        // Config and history are fetched one after the other in a single IO block, so a failure in
        // either keeps both old values and only sets error.
        runCatching { withContext(Dispatchers.IO) { api.fetchWithdrawConfig(token) to api.fetchWithdrawals(token) } }
            .onSuccess { (cfg, items) ->
                config.value = cfg
                history.value = items
                error.value = null
                // The current channel stays if the new config still offers it; otherwise it
                // becomes the first offered id, or "" when none is offered. For example, "wechat"
                // with only "alipay" offered becomes "alipay".
                if (cfg.channels.none { it.id == channel.value }) channel.value = cfg.channels.firstOrNull()?.id.orEmpty()
            }
            .onFailure { error.value = it.message ?: "加载失败" }
        loading.value = false
    }
}

/** The server's answer to a withdrawal, with the state the withdrawal is in. */
internal fun withdrawNotice(message: String, item: WithdrawalItem): String =
    if (item.statusLabel.isBlank()) message else "$message（${item.statusLabel}）"

/**
 * Shows the ready ad. Once it was watched to the reward and closed, the server is told of the
 * watch, which unlocks one withdrawal of [amountFen], and the confirmation opens.
 */
internal fun watchAdShowReady(
    activity: Activity,
    rewarded: Ref.BooleanRef,
    amountFen: Int,
    token: String,
    context: Context,
    scope: CoroutineScope,
    api: WordBuddyApi,
    selectedFen: MutableState<Int?>,
    confirmOpen: MutableState<Boolean>,
) {
    // Declared before show so the callbacks can reach the handle that show returns.
    var watch: RewardVideoController.Watch? = null
    watch = RewardVideoController.show(activity, object : RewardVideoController.Callbacks {
        override fun onShown() = Unit

        override fun onRewarded() {
            // Only records that the reward was reached; the unlock waits until the ad closes.
            rewarded.element = true
        }

        override fun onFailed(reason: String) {
            // A failed ad only shows a toast; nothing is unlocked.
            Toast.makeText(context, reason.ifBlank { "广告播放失败" }, Toast.LENGTH_LONG).show()
        }

        override fun onClosed() {
            // Closing the ad before the reward ends here with a toast.
            if (!rewarded.element) {
                Toast.makeText(context, "需看完广告才能提现", Toast.LENGTH_LONG).show()
                return
            }
            // The report carries the handle's id and its verified flag, or is null when no handle
            // is held.
            val report = watch?.let { JSONObject().put("id", it.id).put("verified", it.verified) }
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { api.unlockWithdrawAd(report, token) } }
                    .onSuccess {
                        // Set only after the server accepts the report; the confirmation then
                        // opens for that amount.
                        selectedFen.value = amountFen
                        confirmOpen.value = true
                    }
                    .onFailure { if (it !is CancellationException) Toast.makeText(context, it.message ?: "解锁提现失败", Toast.LENGTH_LONG).show() }
            }
        }
    })
}

/** The channel's mark: a coloured disc with its first character. */
@Composable
internal fun WithdrawChannelBadge(key: String, size: Dp) {
    // "wechat" gets one colour and the character "微"; every other key gets another colour and "支".
    Box(
        Modifier.size(size).clip(CircleShape).background(if (key == "wechat") Color(0xFF07C160) else Color(0xFF1677FF)),
        contentAlignment = Alignment.Center,
    ) { Text(if (key == "wechat") "微" else "支", color = Color.White, fontSize = ssp(14), fontWeight = FontWeight.Bold) }
}

/** A payout account with its middle hidden; "未绑定" when there is none. */
internal fun maskPayoutAccount(account: String): String = when {
    account.isBlank() -> "未绑定"
    // Under 8 characters only the first one shows, so "abcdef" gives "a****"; from 8 characters
    // on, the first 3 and last 4 show, so "abcdefghij" gives "abc****ghij".
    account.length < 8 -> account.take(1) + "****"
    else -> account.take(3) + "****" + account.takeLast(4)
}

/** One withdrawal: amount, points and time, its state, and WeChat's receipt when it waits for one. */
@Composable
internal fun WithdrawHistoryCard(item: WithdrawalItem, onConfirmWechat: (WithdrawalItem) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(sdp(14))).stellarGlass().padding(sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WithdrawChannelBadge(item.channel, sdp(32))
        Spacer(Modifier.width(sdp(10)))
        Column(Modifier.weight(1f)) {
            Text("¥" + yuan(item.amountFen), color = Stellar.onSurface, fontSize = ssp(15), fontWeight = FontWeight.SemiBold)
            Text("${item.points} 搭币 · " + formatLedgerTime(item.createdAt), color = Stellar.onSurfaceVariant, fontSize = ssp(12))
        }
        Column(horizontalAlignment = Alignment.End) {
            // Falls back to the raw status when the label is blank.
            Text(item.statusLabel.ifBlank { item.status }, color = Stellar.cyan, fontSize = ssp(13))
            // The receipt button appears only for items with a WeChat confirmation, and it is
            // always enabled.
            if (item.wechatConfirm != null) GiftsPillButton("确认收款", true) { onConfirmWechat(item) }
        }
    }
}
