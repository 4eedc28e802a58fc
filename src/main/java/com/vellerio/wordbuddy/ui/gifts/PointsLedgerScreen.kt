/*
 * Shows the signed-in user's points balance and a paged history of point changes. Pages are
 * fetched through WordBuddyApi off the main thread, and the results are kept in remembered state:
 * balance, server total, last page number and the accumulated entries. A token-keyed effect either
 * sends the user to login or loads page 1. A "load more" footer then requests the next page while
 * fewer entries are held than the server total. Each entry is drawn by LedgerRow, which uses
 * formatLedgerTime to turn its ISO timestamp into a short local time.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import com.vellerio.wordbuddy.data.PointsLedgerEntry
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchPointsLedger
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PointsLedgerScreen(
    token: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so that one API instance survives recompositions instead of being rebuilt on
    // every redraw.
    val api = remember { WordBuddyApi() }
    val scope = rememberCoroutineScope()
    var balance by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    // Holds the page number the server last reported, not the one requested; "load more" asks for
    // this plus one.
    var page by remember { mutableIntStateOf(1) }
    var items by remember { mutableStateOf(emptyList<PointsLedgerEntry>()) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }

    // Sets loading for page 1 and loadingMore for later pages, so the full spinner only replaces
    // the list on the first load. A blank token clears loading and returns without a request, so
    // the spinner cannot wait on a call that never starts.
    fun loadPage(nextPage: Int) {
        if (token.isNullOrBlank()) {
            loading = false
            return
        }
        if (nextPage == 1) loading = true else loadingMore = true
        scope.launch {
            runCatching {
                // The request runs on the IO dispatcher, and state is written after it returns to
                // the launching scope. Any exception from the fetch lands in onFailure instead of
                // crashing the screen.
                withContext(Dispatchers.IO) { api.fetchPointsLedger(token, nextPage) }
            }.onSuccess { result ->
                balance = result.balance
                total = result.total
                // Balance and total are overwritten on every page, so they follow the latest
                // server answer even while older entries stay in the list.
                page = result.page
                // The first page replaces the list, later pages are appended.
                items = if (nextPage == 1) result.items else items + result.items
            }.onFailure {
                // Falls back to a fixed message when the exception has no message.
                Toast.makeText(context, it.message ?: "加载搭币明细失败", Toast.LENGTH_SHORT).show()
            }
            // Both flags are reset after success and after failure alike, which lets the user
            // retry after an error.
            loading = false
            loadingMore = false
        }
    }

    // Restarts whenever token changes. With a blank token, only onLogin runs, and loading keeps
    // its initial true, so the spinner item shows behind the login flow.
    LaunchedEffect(token) {
        if (token.isNullOrBlank()) {
            onLogin()
        } else {
            loadPage(1)
        }
    }

    Column(modifier = modifier.fillMaxSize().stellarScreenBackground()) {
        Row(
            modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 8.sdp, vertical = 10.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.ArrowBackIosNew,
                contentDescription = "返回",
                modifier = Modifier.size(40.sdp).clip(RoundedCornerShape(12.sdp)).clickable(onClick = onBack).padding(10.sdp),
                tint = Stellar.onSurface,
            )
            Text(
                text = "搭币明细",
                color = Stellar.onSurface,
                fontSize = 20.ssp,
                fontWeight = FontWeight.Bold,
            )
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.sdp),
            verticalArrangement = Arrangement.spacedBy(10.sdp),
        ) {
            // The balance header is always the first list item, shown even while loading or when
            // the list is empty.
            item {
                Text("当前搭币", color = Stellar.onSurfaceVariant, fontSize = 13.ssp)
                Text(
                    text = balance.toString(),
                    color = Stellar.cyan,
                    fontSize = 32.ssp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.sdp))
                Text("收入和支出都会记在这里。", color = Stellar.onSurfaceVariant, fontSize = 12.ssp)
            }

            // Loading is true only for a page-1 fetch, so later pages leave the current entries on
            // screen.
            if (loading) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(24.sdp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.sdp), color = Stellar.cyan)
                    }
                }
            } else if (items.isEmpty()) {
                item {
                    Text(
                        text = "还没有搭币记录。提交拼写、绑定好友或兑换礼物后，这里会出现变化。",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 20.sdp),
                        color = Stellar.onSurfaceVariant,
                        fontSize = 14.ssp,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // Entry ids serve as lazy-list keys, so every loaded entry must have a distinct id
                // across all appended pages, because Compose rejects duplicate keys.
                items(items, key = { it.id }) { entry ->
                    LedgerRow(entry)
                }
                // The footer appears only while fewer entries are loaded than the server total.
                // For example, with total 45 and 20 loaded it shows, and once all 45 are loaded it
                // disappears.
                if (items.size < total) {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.sdp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // While a later page is loading, the spinner takes the button's place,
                            // so the same page cannot be requested twice by repeated taps.
                            if (loadingMore) {
                                CircularProgressIndicator(modifier = Modifier.size(22.sdp), color = Stellar.cyan)
                            } else {
                                Text(
                                    text = "加载更多",
                                    modifier = Modifier.clip(RoundedCornerShape(20.sdp)).clickable { loadPage(page + 1) }.padding(horizontal = 16.sdp, vertical = 8.sdp),
                                    color = Stellar.cyan,
                                    fontSize = 14.ssp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LedgerRow(entry: PointsLedgerEntry) {
    // A zero change counts as positive and shows as "+0" in cyan. A negative value already carries
    // its minus sign, so -30 prints as "-30" in pink.
    val positive = entry.delta >= 0
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.sdp)).stellarGlass().padding(14.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.title, color = Stellar.onSurface, fontSize = 15.ssp, fontWeight = FontWeight.SemiBold)
            // The detail line and its spacer are added only for a non-blank detail, so entries
            // without one stay compact.
            if (!entry.detail.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(2.sdp))
                Text(entry.detail, color = Stellar.onSurfaceVariant, fontSize = 12.ssp)
            }
            Spacer(modifier = Modifier.height(4.sdp))
            Text(formatLedgerTime(entry.createdAt), color = Stellar.onSurfaceVariant, fontSize = 12.ssp)
        }
        Spacer(modifier = Modifier.width(12.sdp))
        Text(
            text = if (positive) "+${entry.delta}" else "${entry.delta}",
            color = if (positive) Stellar.cyan else Stellar.pink,
            fontSize = 18.ssp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Parses an ISO-8601 instant, which must carry a zone such as Z, and converts it to Asia/Shanghai
 * (UTC+8). It formats the result as month-day hour:minute with the year dropped, so an instant at
 * 16:05 UTC shows as 00:05 on the next day. Null, blank or unparseable input yields an empty
 * string instead of throwing.
 */
internal fun formatLedgerTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        val zoned = Instant.parse(iso).atZone(ZoneId.of("Asia/Shanghai"))
        String.format("%02d-%02d %02d:%02d", zoned.monthValue, zoned.dayOfMonth, zoned.hour, zoned.minute)
    }.getOrDefault("")
}
