/*
 * Shows the point store and carries out a purchase. BuyPointsScreen loads the packages, the
 * pay-channel flags and the balance together whenever the token changes. It keeps them in
 * remembered state and hands those state holders to the list items, so each row reads and writes
 * the same values as the header. A purchase checks the token, then the channel, creates the order,
 * runs the channel's pay SDK and then looks the order up on the server. payAndCheck turns that
 * lookup into a PaidOutcome or null, and applyPaidOutcome reports the result and pushes any new
 * balance into both the screen and the caller.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

import com.vellerio.wordbuddy.data.PointPackage
import com.vellerio.wordbuddy.data.PointPackagesPayload
import com.vellerio.wordbuddy.data.PointPurchaseResult
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchPointPackages
import com.vellerio.wordbuddy.data.fetchPointsLedger
import com.vellerio.wordbuddy.pay.payPointOrder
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

/**
 * Full-width box with 40 scaled units of padding, so the spinner sits centred in the list while
 * packages load.
 */
@Composable
private fun LazyItemScope.LoadingIndicatorBox() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(40)),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = Stellar.cyan) }
}

/**
 * Shown instead of package rows once loading has ended with no packages, which includes a failed
 * load, since payload then stays null.
 */
@Composable
private fun LazyItemScope.EmptyTierText() {
    Text(
        "暂无配图档位",
        color = Stellar.onSurfaceVariant,
        fontSize = ssp(14),
    )
}

@Composable
private fun LazyItemScope.PaymentMethodTitle() {
    Text(
        "支付方式",
        color = Stellar.onSurface,
        fontSize = ssp(15),
        fontWeight = FontWeight.SemiBold,
    )
}

/** The pay channels the store knows, as (key, label). */
private val PayChannels = listOf("alipay" to "支付宝", "wechat" to "微信")

/**
 * The point store: the balance, the pay channel and the packages. A bought package goes through
 * [buy]; [onCreditsUpdated] gets the new balance once an order is paid.
 */
@Composable
fun BuyPointsScreen(
    token: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenHistory: () -> Unit,
    onCreditsUpdated: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one client for the load and for every purchase.
    val api = remember { WordBuddyApi() }
    // Toasts after each request need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Holds a key from PayChannels; it starts on "alipay", and buy reads it at the moment of the
    // tap.
    val payChannel = remember { mutableStateOf("alipay") }
    // Both ready flags start false and only a successful package load sets them, so until then buy
    // refuses every channel.
    val alipayReady = remember { mutableStateOf(false) }
    val wechatReady = remember { mutableStateOf(false) }
    // Id of the package whose order is in flight, or null when none is.
    val buyingId = remember { mutableStateOf<String?>(null) }
    // Null until the ledger call succeeds; the header shows "—" meanwhile.
    val balance = remember { mutableStateOf<Int?>(null) }
    var payload by remember { mutableStateOf<PointPackagesPayload?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on the token, so logging in or out restarts the load and cancels one that is still
    // running.
    LaunchedEffect(token) {
        // A missing or blank token sends the user to login and returns before loading is cleared,
        // so the spinner stays until a token arrives.
        if (token.isNullOrBlank()) {
            onLogin()
            return@LaunchedEffect
        }
        // Packages and balance load as one unit: the pair exists only if both calls succeed, and a
        // failure in either leaves payload, flags and balance untouched. The ledger call asks for
        // page 1 and keeps only its balance.
        runCatching { api.fetchPointPackages(token) to withContext(Dispatchers.IO) { api.fetchPointsLedger(token, 1).balance } }
            .onSuccess { (p, b) ->
                payload = p
                alipayReady.value = p.alipayReady
                wechatReady.value = p.wechatReady
                balance.value = b
            }
            .onFailure { if (it !is CancellationException) Toast.makeText(context, it.message ?: "加载失败", Toast.LENGTH_SHORT).show() }
        // Runs after success and failure alike, because runCatching has already caught the error,
        // so the list leaves its spinner either way.
        loading = false
    }

    // Empty while payload is null, so before the load no package rows are counted.
    val packages = payload?.items.orEmpty()
    // Receives the state holders themselves rather than their values, with the same arguments buy
    // takes; a context that is not an Activity is passed as null.
    val packageItem = BuyPointsPackageItem(
        packages, token, onLogin, context as? Activity, context, scope, api, onCreditsUpdated,
        buyingId, payChannel, alipayReady, wechatReady, balance,
    )
    // Built from PayChannels, the same list whose size sets the channel row count below.
    val channelItem = BuyPointsChannelItem(PayChannels, payChannel, wechatReady, alipayReady)
    Column(modifier = modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars)) {
        GiftsTopBar("购买搭币", onBack) {
            Text(
                "购买记录",
                modifier = Modifier.clip(RoundedCornerShape(sdp(16))).clickable(onClick = onOpenHistory).padding(sdp(8)),
                color = Stellar.cyan,
                fontSize = ssp(14),
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(sdp(16)),
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            item {
                Text("当前搭币", color = Stellar.onSurfaceVariant, fontSize = ssp(13))
                Text(balance.value?.toString() ?: "—", color = Stellar.cyan, fontSize = ssp(30), fontWeight = FontWeight.Bold)
                // The cost line appears only when a loaded cost is above zero.
                payload?.takeIf { it.aiImagePointsCost > 0 }?.let {
                    Text("AI 配图每次消耗 ${it.aiImagePointsCost} 搭币", color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                }
            }
            item { PaymentMethodTitle() }
            // One row per PayChannels entry, addressed by its index.
            items(PayChannels.size) { channelItem(this, it) }
            // Loading is checked first, so the empty text can only show after the load has ended.
            if (loading) {
                item { LoadingIndicatorBox() }
            } else if (packages.isEmpty()) {
                item { EmptyTierText() }
            } else {
                // Rows are keyed by package id, so ids must be unique within the list, because
                // Compose rejects duplicate keys.
                items(
                    packages.size,
                    key = BuyPointsItemKey({ it.id }, packages),
                    contentType = BuyPointsItemContentType(BuyPointsNoContentType, packages),
                ) { packageItem(this, it) }
            }
        }
    }
}

/** The points screens' header: back, title, and whatever [actions] add at the end. */
@Composable
internal fun GiftsTopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = sdp(8), vertical = sdp(8)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.ArrowBackIosNew, "返回",
            modifier = Modifier.size(sdp(40)).clip(RoundedCornerShape(sdp(12))).clickable(onClick = onBack).padding(sdp(10)),
            tint = Stellar.onSurface,
        )
        // The title takes weight 1f, so it fills the space between the back icon and whatever
        // actions adds at the far end.
        Text(title, modifier = Modifier.weight(1f), color = Stellar.onSurface, fontSize = ssp(18), fontWeight = FontWeight.Bold)
        actions()
    }
}

/** A pill-shaped text button of the points screens. */
@Composable
internal fun GiftsPillButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the background switches to the outline colour and clicks are ignored.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(sdp(20)))
            .background(if (enabled) Stellar.cyan else Stellar.outline)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = sdp(16), vertical = sdp(8)),
        color = Stellar.onPrimary,
        fontSize = ssp(14),
        fontWeight = FontWeight.SemiBold,
    )
}

/** One package: its title, badge and points, and the price that buys it. */
@Composable
internal fun PackageCard(pkg: PointPackage, isBuying: Boolean, enabled: Boolean, onBuy: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(sdp(14))).stellarGlass().padding(sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(pkg.title, color = Stellar.onSurface, fontSize = ssp(16), fontWeight = FontWeight.SemiBold)
                pkg.badge?.let { Text(it, modifier = Modifier.padding(start = sdp(6)), color = Stellar.pink, fontSize = ssp(11)) }
            }
            if (pkg.subtitle.isNotBlank()) Text(pkg.subtitle, color = Stellar.onSurfaceVariant, fontSize = ssp(12))
            Text("${pkg.points} 搭币", color = Stellar.cyan, fontSize = ssp(13))
        }
        // While isBuying is true, the price gives way to "支付中…"; enabled is a separate flag, so
        // the caller decides whether another tap is possible.
        GiftsPillButton(if (isBuying) "支付中…" else "¥${pkg.amountYuan}", enabled, onBuy)
    }
}

/**
 * Uses the long duration, unlike the short toast for a load error.
 */
private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

/**
 * Buys [pkg] on the chosen channel: creates the order, hands it to the channel's pay SDK, then
 * looks the order up, since only the server knows whether it was paid. A channel that is not
 * open refuses before any order is made.
 */
internal fun buy(
    authToken: String?,
    onLogin: () -> Unit,
    activity: Activity?,
    context: Context,
    scope: CoroutineScope,
    payChannelState: MutableState<String>,
    alipayReadyState: MutableState<Boolean>,
    wechatReadyState: MutableState<Boolean>,
    buyingIdState: MutableState<String?>,
    api: WordBuddyApi,
    onCreditsUpdated: (Int) -> Unit,
    balanceState: MutableState<Int?>,
    pkg: PointPackage,
) {
    // No order is made without a token; the user is sent to login instead.
    if (authToken.isNullOrBlank()) return onLogin()
    val channel = payChannelState.value
    // Any channel other than "wechat" is checked against the Alipay flag.
    val ready = if (channel == "wechat") wechatReadyState.value else alipayReadyState.value
    // The pay SDK needs an Activity, so a missing one is refused with the same message as a
    // channel that is not open.
    if (!ready || activity == null) return toast(context, "该支付方式尚未开通")
    // Set before the coroutine starts, so the package is marked in flight for the whole request.
    buyingIdState.value = pkg.id
    scope.launch {
        // Order creation, payment and lookup run in sequence inside one runCatching, so an
        // exception from any step lands in onFailure and the later steps do not run.
        runCatching { payAndCheck(activity, api, authToken, requestPointOrder(api, authToken, pkg, channel)) }
            .onSuccess { applyPaidOutcome(context, it, balanceState, onCreditsUpdated) }
            .onFailure { if (it !is CancellationException) toast(context, it.message ?: "下单失败") }
        // Cleared after success, failure and cancellation alike, since runCatching catches every
        // throwable first.
        buyingIdState.value = null
    }
}

/** Pays [created] through its SDK and looks the order up; null while the order is unpaid. */
internal suspend fun payAndCheck(activity: Activity, api: WordBuddyApi, token: String, created: PointPurchaseResult): PaidOutcome? {
    // The lookup follows whatever the SDK reported, so the server's status alone decides the
    // outcome.
    payPointOrder(activity, created)
    val lookup = fetchPointOrder(api, token, created)
    // Only the exact status "paid" counts; any other status yields null.
    return if (lookup.order.status == "paid") PaidOutcome(lookup.balance, lookup.imageCredits) else null
}

/** Tells the user how the order ended and passes a paid order's new balance on. */
internal fun applyPaidOutcome(context: Context, outcome: PaidOutcome?, balanceState: MutableState<Int?>?, onCreditsUpdated: (Int) -> Unit) {
    // A null outcome means the order exists but is unpaid, so the user is pointed to the purchase
    // history to pay it later.
    if (outcome == null) return toast(context, "订单未支付，可在购买记录中继续支付")
    // When the lookup carries no balance, neither the state nor the callback changes, yet the
    // success toast still shows.
    outcome.balance?.let {
        // balanceState may be null for callers with no balance on screen; the callback still
        // fires.
        balanceState?.value = it
        onCreditsUpdated(it)
    }
    toast(context, "支付成功，搭币已到账")
}
