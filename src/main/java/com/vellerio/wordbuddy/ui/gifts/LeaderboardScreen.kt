/*
 * Shows a ranked list fetched from WordBuddyApi, which can be switched between two boards and
 * three time periods using pill chips. Tapping a chip changes the board or period state. That
 * restarts the LaunchedEffect keyed on token, board and period, which either sends the user to
 * onLogin when there is no token or calls load. load runs fetchLeaderboard on the IO dispatcher
 * and writes items and loading back into state. The body then shows a spinner, an empty message,
 * or a header over a LazyColumn of LeaderboardRow, and each row reads the same board string to
 * choose which amount to show.
 */
package com.vellerio.wordbuddy.ui.gifts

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.data.LeaderboardEntry
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchLeaderboard
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs a non-blank token to fetch anything; with a null or blank token it calls onLogin and never
 * sends a request.
 */
@Composable
fun LeaderboardScreen(
    token: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept only so the failure Toast inside the coroutine has a Context.
    val context = LocalContext.current
    // Remembered so recompositions reuse one client instead of building a new one each time.
    val api = remember { WordBuddyApi() }
    // Tied to this composition, so any request still running is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // These literal values are passed unchanged to api.fetchLeaderboard, and the chips and labels below
    // compare against them.
    var board by remember { mutableStateOf("points") }
    var period by remember { mutableStateOf("day") }
    var items by remember { mutableStateOf<List<LeaderboardEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The request on its way; a newer board or period cancels it, so only the latest one lands.
    var request by remember { mutableStateOf<Job?>(null) }

    // Reads board, period and token when the coroutine starts. It then writes items and loading
    // back, so its output always belongs to the state at the moment it was called.
    fun load() {
        // Guards direct callers only; the LaunchedEffect already routes a blank token to onLogin
        // before reaching load.
        if (token.isNullOrBlank()) {
            loading = false
            return
        }
        loading = true
        // The effect restarts on each chip change, but this coroutine runs in the composition
        // scope rather than the effect's scope, so only this explicit cancel stops the older
        // request.
        request?.cancel()
        request = scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    api.fetchLeaderboard(board, period, 50, token)
                }
            }.onSuccess { if (it.board == board && it.period == period) items = it.items }
                .onFailure {
                    // runCatching also catches cancellation. Rethrowing it ends the coroutine
                    // here, so neither a Toast nor loading = false runs for a superseded request.
                    if (it is CancellationException) throw it
                    // Falls back to a fixed message when the exception carries no message of its
                    // own.
                    Toast.makeText(context, it.message ?: "加载排行榜失败", Toast.LENGTH_SHORT).show()
                }
            // Runs after both success and failure, once withContext has returned to the scope's
            // dispatcher, so the spinner clears unless a newer request cancelled this one.
            loading = false
        }
    }

    // Reruns whenever any of the three keys changes, so chip taps trigger reloads without calling
    // load directly. With no token, loading keeps its initial true, so the spinner stays up while
    // onLogin handles navigation.
    LaunchedEffect(token, board, period) {
        if (token.isNullOrBlank()) onLogin() else load()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .stellarScreenBackground()
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(8), vertical = sdp(8)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.ArrowBackIosNew, "返回",
                modifier = Modifier
                    .size(sdp(40))
                    .clip(CircleShape)
                    .clickable { onBack() }
                    .padding(sdp(10)),
                tint = Stellar.onSurface,
            )
            Text("排行榜", modifier = Modifier.padding(start = sdp(4)), color = Stellar.cyanSoft, fontSize = ssp(18), fontWeight = FontWeight.Bold)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(16)),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
        ) {
            // Each chip only assigns state. The reload comes from the LaunchedEffect key change,
            // and tapping the chip that is already selected changes nothing, so no new request is
            // made.
            LeaderboardChip("搭币榜", board == "points", Modifier.weight(1f)) { board = "points" }
            LeaderboardChip("提现榜", board == "withdrawals", Modifier.weight(1f)) { board = "withdrawals" }
        }
        Spacer(Modifier.height(sdp(8)))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(16)),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
        ) {
            LeaderboardChip("当日", period == "day", Modifier.weight(1f)) { period = "day" }
            LeaderboardChip("当月", period == "month", Modifier.weight(1f)) { period = "month" }
            LeaderboardChip("当年", period == "year", Modifier.weight(1f)) { period = "year" }
        }

        // Picks the caption from board alone. Any value other than "points" gets the withdrawal
        // caption.
        val scopeHint = if (board == "points") "按本时段获得的搭币排序" else "按本时段已到账提现金额排序"
        Text(
            scopeHint,
            modifier = Modifier.padding(horizontal = sdp(16), vertical = sdp(10)),
            color = Stellar.onSurfaceVariant,
            fontSize = ssp(12),
        )

        // Loading is checked first, so on every reload the previous items are hidden behind the
        // spinner rather than shown stale. The empty message appears only once a load has finished
        // with no entries.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Stellar.cyan)
            }
        } else if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("这一时段还没有上榜记录", color = Stellar.onSurfaceVariant, fontSize = ssp(14))
            }
        } else {
            // Column header. The 28 spacer matches the rank cell width in LeaderboardRow, and the
            // 1.4, 1.2 and 0.8 weights match the row's user, phone and amount cells, so headers
            // line up with values.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(16), vertical = sdp(4)),
                verticalAlignment = Alignment.Top,
            ) {
                Spacer(Modifier.width(sdp(28)))
                Text("用户", modifier = Modifier.weight(1.4f), color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                Text("手机号", modifier = Modifier.weight(1.2f), color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                Text(
                    if (board == "points") "搭币" else "已提现",
                    modifier = Modifier.weight(0.8f),
                    color = Stellar.onSurfaceVariant,
                    fontSize = ssp(12),
                    textAlign = TextAlign.End,
                )
            }
            LazyColumn(
                contentPadding = PaddingValues(horizontal = sdp(12), vertical = sdp(4)),
                verticalArrangement = Arrangement.spacedBy(sdp(0)),
            ) {
                // Keys combine rank and userId. Compose rejects duplicate keys in a LazyColumn, so
                // the server data must never repeat a given rank and user pair within one list.
                items(
                    items,
                    key = { "${it.rank}-${it.userId}" },
                ) { entry ->
                    LeaderboardRow(entry, board)
                }
            }
        }
    }
}

/**
 * Stateless pill that only reports taps; the caller owns selection and passes the weight in
 * through modifier.
 */
@Composable
private fun LeaderboardChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val bg = if (selected) Stellar.cyan.copy(alpha = 0.16f) else Stellar.surfaceContainer
    val border = if (selected) Stellar.cyan.copy(alpha = 0.45f) else Stellar.outline.copy(alpha = 0.35f)
    val fg = if (selected) Stellar.cyan else Stellar.onSurfaceVariant
    // The 999.dp corner radius is clamped to half the height, which makes a full pill. clip comes
    // before clickable so the ripple stays inside the pill, and padding comes after clickable so
    // the padded area is tappable too.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(999.dp))
            .clickable { onClick() }
            .padding(vertical = sdp(8)),
        color = fg,
        fontSize = ssp(13),
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

/**
 * Fill colours for the rank badge of ranks 1, 2 and 3, in that order.
 */
private val MedalGold = Color(0xFFF5C451)
private val MedalSilver = Color(0xFFD5DBE3)
private val MedalBronze = Color(0xFFE0A36A)

/**
 * Draws one entry plus a divider. board must be the same string the screen uses: "points" shows
 * the points count, and anything else shows the withdrawn amount.
 */
@Composable
internal fun LeaderboardRow(entry: LeaderboardEntry, board: String) {
    // Ranks 1 to 3 get a coloured circular badge. Any other rank, including zero or negative
    // values, gets null and falls through to plain text.
    val medal = when (entry.rank) {
        1 -> MedalGold
        2 -> MedalSilver
        3 -> MedalBronze
        else -> null
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(4), vertical = sdp(10)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(sdp(28)),
            contentAlignment = Alignment.Center,
        ) {
            if (medal != null) {
                Box(
                    modifier = Modifier
                        .size(sdp(22))
                        .clip(CircleShape)
                        .background(medal),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        entry.rank.toString(),
                        color = Color(0xFF102018),
                        fontSize = ssp(11),
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                Text(
                    entry.rank.toString(),
                    color = Stellar.onSurfaceVariant,
                    fontSize = ssp(12),
                )
            }
        }
        Row(
            Modifier.weight(1.4f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(4)),
        ) {
            // Lowercased before matching, so "Android" or "IOS" still get an icon. A null platform
            // or any other value shows no icon, and the nickname then starts at the left edge.
            when (entry.platform?.lowercase()) {
                "android" -> Icon(
                    BrandAndroidIcon,
                    "Android",
                    modifier = Modifier.size(sdp(16)),
                    tint = Color(0xFF3DDC84),
                )
                "ios" -> Icon(
                    BrandAppleIcon,
                    "iOS",
                    modifier = Modifier.size(sdp(16)),
                    tint = Stellar.onSurface,
                )
            }
            Text(
                entry.nickname,
                color = Stellar.onSurface,
                fontSize = ssp(14),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Joins the masked phone with the user id. For example, userId 42 ends the text with " ·
        // #42"; long strings are cut with an ellipsis.
        Text(
            entry.phoneMasked + " · #" + entry.userId,
            modifier = Modifier.weight(1.2f),
            color = Stellar.onSurfaceVariant,
            fontSize = ssp(12),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Missing values show as zero rather than blank. For example, null points renders "0", and
        // a null successYuan on the withdrawal board renders "¥0.00".
        Text(
            if (board == "points") (entry.points ?: 0).toString() else "¥" + (entry.successYuan ?: "0.00"),
            modifier = Modifier.weight(0.8f),
            color = Stellar.onSurface,
            fontSize = ssp(14),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
    // One-pixel-high divider drawn beneath every entry, including the last.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Stellar.outline.copy(alpha = 0.25f)),
    )
}

/** Filled Android robot. */
private val BrandAndroidIcon: ImageVector by lazy {
    // Built on first access through lazy and then reused for every Android row, so the path is
    // parsed once per process.
    ImageVector.Builder(
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Even-odd filling turns the enclosed subpaths into holes in the outer shape instead of
        // filling them over it.
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
            moveTo(17.6f, 9.48f)
            lineToRelative(1.84f, -3.18f)
            curveToRelative(0.16f, -0.31f, 0.04f, -0.69f, -0.26f, -0.85f)
            curveToRelative(-0.3f, -0.15f, -0.66f, -0.04f, -0.83f, 0.22f)
            lineToRelative(-1.88f, 3.24f)
            curveToRelative(-1.4f, -0.58f, -2.95f, -0.9f, -4.47f, -0.9f)
            reflectiveCurveToRelative(-3.07f, 0.32f, -4.47f, 0.9f)
            lineTo(5.65f, 5.67f)
            curveToRelative(-0.16f, -0.28f, -0.52f, -0.38f, -0.87f, -0.2f)
            curveToRelative(-0.3f, 0.16f, -0.42f, 0.54f, -0.22f, 0.83f)
            lineTo(6.4f, 9.48f)
            curveTo(3.7f, 11.05f, 1.9f, 14.2f, 1.0f, 18.0f)
            horizontalLineToRelative(22.0f)
            curveToRelative(-0.9f, -3.8f, -2.7f, -6.95f, -5.4f, -8.52f)
            close()
            moveTo(7.0f, 15.25f)
            curveToRelative(-0.69f, 0.0f, -1.25f, -0.56f, -1.25f, -1.25f)
            reflectiveCurveTo(6.31f, 12.75f, 7.0f, 12.75f)
            reflectiveCurveToRelative(1.25f, 0.56f, 1.25f, 1.25f)
            reflectiveCurveTo(7.69f, 15.25f, 7.0f, 15.25f)
            close()
            moveTo(17.0f, 15.25f)
            curveToRelative(-0.69f, 0.0f, -1.25f, -0.56f, -1.25f, -1.25f)
            reflectiveCurveToRelative(0.56f, -1.25f, 1.25f, -1.25f)
            reflectiveCurveToRelative(1.25f, 0.56f, 1.25f, 1.25f)
            reflectiveCurveTo(17.69f, 15.25f, 17.0f, 15.25f)
            close()
        }
    }.build()
}

/** Filled Apple mark for iOS rankings. */
private val BrandAppleIcon: ImageVector by lazy {
    // Also built once on first use. Its black fill is replaced by the tint that LeaderboardRow
    // passes to Icon.
    ImageVector.Builder(
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Uses the default non-zero fill, so its two closed subpaths are drawn as separate solid
        // shapes.
        path(fill = SolidColor(Color.Black)) {
            moveTo(16.37f, 12.65f)
            curveToRelative(-0.03f, -2.4f, 1.96f, -3.55f, 2.05f, -3.61f)
            curveToRelative(-1.12f, -1.63f, -2.86f, -1.86f, -3.48f, -1.88f)
            curveToRelative(-1.48f, -0.15f, -2.89f, 0.87f, -3.64f, 0.87f)
            curveToRelative(-0.75f, 0.0f, -1.91f, -0.85f, -3.14f, -0.83f)
            curveToRelative(-1.61f, 0.03f, -3.1f, 0.94f, -3.93f, 2.39f)
            curveToRelative(-1.68f, 2.91f, -0.43f, 7.22f, 1.21f, 9.58f)
            curveToRelative(0.8f, 1.16f, 1.75f, 2.46f, 3.0f, 2.41f)
            curveToRelative(1.2f, -0.05f, 1.66f, -0.78f, 3.11f, -0.78f)
            curveToRelative(1.45f, 0.0f, 1.86f, 0.78f, 3.14f, 0.75f)
            curveToRelative(1.3f, -0.02f, 2.12f, -1.18f, 2.91f, -2.34f)
            curveToRelative(0.92f, -1.34f, 1.3f, -2.64f, 1.32f, -2.71f)
            curveToRelative(-0.03f, -0.01f, -2.53f, -0.97f, -2.55f, -3.85f)
            close()
            moveTo(14.2f, 6.3f)
            curveToRelative(0.66f, -0.8f, 1.11f, -1.92f, 0.99f, -3.03f)
            curveToRelative(-1.0f, 0.04f, -2.14f, 0.64f, -2.83f, 1.45f)
            curveToRelative(-0.62f, 0.72f, -1.16f, 1.87f, -1.02f, 2.97f)
            curveToRelative(1.08f, 0.08f, 2.19f, -0.55f, 2.86f, -1.39f)
            close()
        }
    }.build()
}
