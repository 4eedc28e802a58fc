/*
 * Shows the points mall and carries out a gift redemption. PointsMallScreen loads the first gift
 * page whenever the token or a reload counter changes. Tapping a gift's button stores that gift,
 * which opens RedeemGiftDialog to ask for a name, phone number and address. Confirming sends these
 * to the server on the IO dispatcher. On success the caller is notified, the dialog closes and the
 * counter is bumped, so the grid reloads with fresh stock.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.vellerio.wordbuddy.data.GiftItem
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.listGifts
import com.vellerio.wordbuddy.data.redeemGift
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun BackIcon() {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBackIos,
        contentDescription = "返回",
        tint = Stellar.onSurface,
    )
}

/**
 * Spans the grid's width with 40 scaled units of padding, so the spinner is centred under both
 * columns.
 */
@Composable
private fun LazyGridItemScope.MallLoadingBox() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(40)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Stellar.cyan)
    }
}

@Composable
private fun LazyGridItemScope.EmptyGiftText() {
    Text(
        "暂无礼品",
        color = Stellar.onSurfaceVariant,
        fontSize = ssp(14),
        modifier = Modifier.padding(sdp(24)),
    )
}

/**
 * The points mall: the way to the other points pages ([links], label and action), and a grid of
 * gifts; redeeming one asks for the shipping address and spends the gift's points on the server.
 */
@Composable
fun PointsMallScreen(
    token: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onPointsChanged: () -> Unit,
    links: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val api = remember { WordBuddyApi() }
    // Toasts after each request need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Null means not loaded yet and keeps the spinner; an empty list means the load finished with
    // no gifts.
    var gifts by remember { mutableStateOf<List<GiftItem>?>(null) }
    // The gift being redeemed; while it is non-null the dialog stays open.
    var redeeming by remember { mutableStateOf<GiftItem?>(null) }
    // True while a redeem request runs, which disables the dialog's confirm button.
    var busy by remember { mutableStateOf(false) }
    // Bumped only after a successful redemption; as an effect key, it makes the gift list load
    // again.
    var reloads by remember { mutableIntStateOf(0) }

    LaunchedEffect(token, reloads) {
        // A missing token sends the user to login and leaves gifts null.
        if (token.isNullOrBlank()) return@LaunchedEffect onLogin()
        // Always asks for page 1, so only the first page is shown.
        runCatching { withContext(Dispatchers.IO) { api.listGifts(1, "", token) } }
            .onSuccess { gifts = it }
            .onFailure {
                // On failure, a list that was never loaded becomes empty, which swaps the spinner
                // for the empty text; a list that was already loaded is kept.
                gifts = gifts.orEmpty()
                if (it !is CancellationException) Toast.makeText(context, it.message ?: "加载礼品失败", Toast.LENGTH_SHORT).show()
            }
    }

    Column(modifier = modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().padding(sdp(8)), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(sdp(40)).clip(RoundedCornerShape(sdp(12))).clickable(onClick = onBack).padding(sdp(10))) { BackIcon() }
            Text("积分商城", color = Stellar.onSurface, fontSize = ssp(18), fontWeight = FontWeight.Bold)
        }
        // Each link label takes weight 1f, so the links share the row's width equally however many
        // there are.
        Row(Modifier.fillMaxWidth().padding(horizontal = sdp(12)), horizontalArrangement = Arrangement.spacedBy(sdp(8))) {
            links.forEach { (label, open) ->
                Text(
                    label,
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(sdp(12))).stellarGlass().clickable(onClick = open)
                        .padding(vertical = sdp(10)),
                    color = Stellar.cyan,
                    fontSize = ssp(13),
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Copied into a local val so the null and empty checks below can smart-cast the delegated
        // state.
        val list = gifts
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(sdp(12)),
            horizontalArrangement = Arrangement.spacedBy(sdp(10)),
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
        ) {
            if (list == null) {
                // maxLineSpan stretches the spinner, and the empty text below, across both
                // columns.
                item(span = { GridItemSpan(maxLineSpan) }) { MallLoadingBox() }
            } else if (list.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { EmptyGiftText() }
            } else {
                // Keyed by gift id; a tap only stores the gift, and the dialog further down reacts
                // to it.
                items(list, key = { it.id }) { gift -> GiftCard(gift) { redeeming = gift } }
            }
        }
    }

    // With no gift chosen, the composable ends here and no dialog is drawn.
    val gift = redeeming ?: return
    // busy is set before the launch, so the confirm button disables straight away.
    RedeemGiftDialog(gift, busy, onDismiss = { redeeming = null }) { name, phone, detail ->
        busy = true
        scope.launch {
            // Sends the entered name, phone and address together with the gift id; the result
            // carries the server's message and the remaining points.
            runCatching { withContext(Dispatchers.IO) { api.redeemGift(name, phone, detail, gift.id, token.orEmpty()) } }
                .onSuccess {
                    // For example, message "兑换成功" with totalPoints 120 shows "兑换成功，剩余 120 搭币".
                    Toast.makeText(context, "${it.message}，剩余 ${it.totalPoints} 搭币", Toast.LENGTH_LONG).show()
                    // The caller hears of the spend first; then the dialog closes and the bump to
                    // reloads refetches the grid, so stock reflects the redemption.
                    onPointsChanged()
                    redeeming = null
                    reloads++
                }
                .onFailure { if (it !is CancellationException) Toast.makeText(context, it.message ?: "兑换失败", Toast.LENGTH_LONG).show() }
            // Runs after success and failure alike; on failure the dialog stays open with its
            // entries, so the user can try again.
            busy = false
        }
    }
}

/** One gift: a plain tile for its picture, its name, cost and stock, and the way to redeem it. */
@Composable
private fun GiftCard(gift: GiftItem, onRedeem: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(sdp(14))).stellarGlass().padding(sdp(10))) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(sdp(10))).background(Stellar.surfaceHigh),
            contentAlignment = Alignment.Center,
        ) { Text(gift.name.take(1), color = Stellar.cyan, fontSize = ssp(32), fontWeight = FontWeight.Bold) }
        Text(gift.name, modifier = Modifier.padding(top = sdp(6)), color = Stellar.onSurface, fontSize = ssp(14), maxLines = 1)
        Text("${gift.pointsCost} 搭币 · 库存 ${gift.stock}", color = Stellar.onSurfaceVariant, fontSize = ssp(12))
        Box(Modifier.fillMaxWidth().padding(top = sdp(6)), contentAlignment = Alignment.Center) {
            // A stock of zero or less disables the button and changes its label to "已兑完".
            GiftsPillButton(if (gift.stock > 0) "兑换" else "已兑完", gift.stock > 0, onRedeem)
        }
    }
}

/** Asks for the shipping address a redeemed gift goes to. */
@Composable
private fun RedeemGiftDialog(gift: GiftItem, busy: Boolean, onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit) {
    // The entries live in the dialog's own remembered state, so they start empty each time the
    // dialog opens for a gift.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    // Confirm passes the three entries exactly as typed, in the order name, phone, address; only
    // busy disables it, and cancel stays enabled throughout.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("兑换 ${gift.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6))) {
                Text("将消耗 ${gift.pointsCost} 搭币，请填写收货地址")
                OutlinedTextField(name, { name = it }, label = { Text("收货人") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text("手机号") }, singleLine = true)
                // Not single-line, so the address can run over several lines.
                OutlinedTextField(detail, { detail = it }, label = { Text("详细地址") })
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name, phone, detail) }, enabled = !busy) { Text("确认兑换") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
