/*
 * Builds the profile tab in Compose, plus the check-in and reward-video helpers it uses.
 * ProfileScreen keeps the screen's short-lived state: busy flags, the pending make-up date, the
 * last success result and the video cool-down. It hands check-in, make-up, reward claims and
 * notebook export and import up to its caller as callbacks. checkInWeek turns a CheckInState into
 * the seven slots that CheckInDayCell draws, pricing each one with checkInReward. showAd and
 * finishMakeupApi run around a video and write back into the same MutableState objects the screen
 * remembered, so they clear the busy flags that otherwise keep taps ignored.
 */
package com.vellerio.wordbuddy.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.ads.findActivity
import com.vellerio.wordbuddy.data.CheckInResult
import com.vellerio.wordbuddy.data.CheckInState
import com.vellerio.wordbuddy.data.NotebookImportResult
import com.vellerio.wordbuddy.data.RewardVideoClaim
import com.vellerio.wordbuddy.data.RewardVideoOffer
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.ui.components.ProfileHeader
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The days of the check-in row around today: three before, today, three after. */
private const val WEEK_BEFORE = 3L

/** The points a check-in earns on the [day]th day of a streak (the server's rule). */
internal fun checkInReward(day: Int): Int = 100 * day.coerceIn(1, 7)

/** The check-in row's days, each with the reward it gives if the streak goes on to it. */
internal fun checkInWeek(state: CheckInState, today: LocalDate): List<CheckInDaySlot> {
    // Dates are matched as LocalDate.toString() text, the ISO yyyy-MM-dd form. The set keeps each
    // lookup in the loop below cheap.
    val claimed = state.checkedDates.toSet()
    // Offsets -3..3 give seven slots, with today at index 3.
    return (-WEEK_BEFORE..WEEK_BEFORE).map { offset ->
        val date = today.plusDays(offset)
        // before counts the unbroken run of kept days just before the slot, and the slot pays
        // checkInReward(before + 1). With today and the two days before it checked in, tomorrow's
        // slot counts today, yesterday and the day before, then stops at the unchecked fourth day
        // back and pays checkInReward(4) = 400. The slot after that also counts tomorrow as kept
        // and pays 500. A past slot whose previous day is unchecked pays 100.
        var before = 0
        // Days up to the slot that are checked in, or still ahead of today and so counted as kept.
        while (date.minusDays(before + 1L).let { it.toString() in claimed || (it >= today && it < date) }) before++
        val done = date.toString() in claimed
        // Only an unclaimed today is the claim target, and only unclaimed past days offer a
        // make-up. A claimed today is neither.
        CheckInDaySlot(
            date = date,
            reward = checkInReward(before + 1),
            isToday = offset == 0L,
            claimed = done,
            isClaimTarget = offset == 0L && !done,
            canMakeup = offset < 0 && !done,
            isFuture = offset > 0,
        )
    }
}

/** The 我的 tab: the user, points, the week's check-in, the reward video, notebook files, and the ways on. */
@Composable
fun ProfileScreen(
    session: UserSession,
    checkIn: CheckInState,
    rewardVideo: RewardVideoOffer,
    savedCount: Int,
    onLogin: () -> Unit,
    onOpenAccount: () -> Unit,
    onToggleTheme: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPointsMall: () -> Unit,
    onOpenAcademy: () -> Unit,
    onOpenTools: () -> Unit,
    onRefreshCheckIn: () -> Unit,
    onCheckIn: ((CheckInResult) -> Unit) -> Unit,
    onMakeupCheckIn: (String, (CheckInResult) -> Unit) -> Unit,
    onClaimRewardVideo: (RewardVideoController.Watch?, Boolean, (Result<RewardVideoClaim>) -> Unit) -> Unit,
    onExportContent: suspend () -> String,
    onImportContent: suspend (String) -> NotebookImportResult,
    modifier: Modifier = Modifier,
) {
    // Everything remembered below lives only as long as this composition, and the helpers further
    // down write into these same state objects.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loggedIn = !session.isGuest
    // Set while a check-in or make-up request is in flight. Taps and the make-up dialog are
    // ignored or hidden until it clears.
    val checkInBusy = remember { mutableStateOf(false) }
    val makeupDate = remember { mutableStateOf<LocalDate?>(null) }
    val checkInSuccess = remember { mutableStateOf<CheckInResult.Success?>(null) }
    val rewardVideoBusy = remember { mutableStateOf(false) }
    // The offer's cool-down, counted down here: while it runs no video is played.
    val cooldown = remember(rewardVideo) { mutableIntStateOf(rewardVideo.cooldownRemainingSec) }
    // Keyed the same way, so the one-second countdown restarts with each new offer and stops at
    // zero.
    LaunchedEffect(rewardVideo) { while (cooldown.intValue > 0) { delay(1_000); cooldown.intValue-- } }
    // Runs on first composition and again whenever the session token changes, such as after a
    // login or an account switch.
    LaunchedEffect(session.token) { onRefreshCheckIn() }

    // The picker returns a null uri when the user backs out, and then nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main, block = ProfileExportAction(onExportContent, context, uri))
    }
    // Reads the picked file through importNotebook on the main dispatcher. A cancelled pick gives
    // null and is ignored.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { importNotebook(context, uri, onImportContent) }
    }
    // Wraps an action so that a guest is sent to onLogin instead. loggedIn is read when the
    // wrapper runs, from the value captured at this composition.
    val signedIn: (() -> Unit) -> () -> Unit = { action -> { if (loggedIn) action() else onLogin() } }

    // A second tap while a check-in is pending does nothing. The flag is cleared in the result
    // callback before the result is handled.
    val onCheckInTap: () -> Unit = signedIn {
        if (!checkInBusy.value) {
            checkInBusy.value = true
            onCheckIn { result ->
                checkInBusy.value = false
                when (result) {
                    is CheckInResult.Success -> checkInSuccess.value = result
                    CheckInResult.AlreadyCheckedIn -> toast(context, "今天已经签到过了")
                    CheckInResult.NeedLogin -> onLogin()
                    is CheckInResult.Failed -> toast(context, result.message)
                    // Pending leaves the screen as it is, with no dialog and no toast.
                    CheckInResult.Pending -> Unit
                }
            }
        }
    }
    // Read on each composition. Because LocalDate compares by value, slots are rebuilt only when
    // the check-in state changes or the day rolls over.
    val today = LocalDate.now()
    val slots = remember(checkIn, today) { checkInWeek(checkIn, today) }

    LazyColumn(
        modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        item {
            Box(Modifier.padding(horizontal = sdp(12)).clip(RoundedCornerShape(sdp(18))).background(Color(0xFFF4F7FC))) {
                // A guest sees 点击登录 and a tap leads to login. A signed-in user without a nickname
                // sees it too, but a tap opens the account page.
                ProfileHeader(
                    userName = session.displayNickname ?: "点击登录",
                    savedCount = savedCount,
                    onProfileClick = if (loggedIn) onOpenAccount else onLogin,
                    onToggleTheme = onToggleTheme,
                    onOpenSettings = onOpenSettings,
                )
            }
        }
        item {
            ProfileCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("我的搭币", color = Stellar.onSurfaceVariant, fontSize = ssp(13))
                        Text("${checkIn.totalPoints}", color = Stellar.gold, fontSize = ssp(26), fontWeight = FontWeight.Bold)
                        Text("连续签到 ${checkIn.streakDays} 天", color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                    }
                    PillButton("积分商城", onClick = signedIn(onOpenPointsMall))
                }
                Spacer(Modifier.height(sdp(14)))
                Text("每日签到", color = Stellar.onSurface, fontSize = ssp(15), fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(sdp(8)))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(sdp(4))) {
                    // Each day is keyed by its date text, so a cell keeps its identity as the week
                    // shifts. The content type comes from NullContentType, which gives null for
                    // every slot.
                    items(
                        count = slots.size,
                        key = ItemKeyLambda({ (it as CheckInDaySlot).date.toString() }, slots),
                        contentType = ItemContentTypeLambda(NullContentType, slots),
                    ) { index ->
                        DailyCheckInItemContent(slots, index, loggedIn, onCheckInTap) { date ->
                            if (!checkInBusy.value) makeupDate.value = date
                        }
                    }
                }
            }
        }
        // Reward-video card. The button label and the tap handling below both read the local
        // cool-down, not the offer's original value.
        item {
            ProfileCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("看视频领搭币", color = Stellar.onSurface, fontSize = ssp(15), fontWeight = FontWeight.Bold)
                        Text(
                            "每次 +${rewardVideo.pointsPerWatch} 搭币 · 今日剩余 ${rewardVideo.remaining} 次",
                            color = Stellar.onSurfaceVariant,
                            fontSize = ssp(12),
                        )
                    }
                    val waitText = if (cooldown.intValue > 0) "${cooldown.intValue} 秒后可看" else "去观看"
                    // The label prefers 播放中… while a video runs, then the seconds left, then 去观看.
                    PillButton(if (rewardVideoBusy.value) "播放中…" else waitText, onClick = signedIn {
                        val act = context.findActivity()
                        // Plays only when an Activity can be found from the context, no video is
                        // running and the cool-down has reached zero. The busy flag is set before
                        // launching, so a quick second tap is dropped.
                        if (act != null && !rewardVideoBusy.value && cooldown.intValue <= 0) {
                            rewardVideoBusy.value = true
                            // Each attempt gets a fresh BooleanRef, so a flag from an earlier
                            // watch never carries over.
                            scope.launch { waitForRewardVideoAndShow(context, act, rewardVideoBusy, Ref.BooleanRef(), onClaimRewardVideo) }
                        }
                    })
                }
            }
        }
        item {
            ProfileCard {
                // The suggested file name carries today's ISO date.
                MenuRow("导出生词本", "保存为 JSON 文件", signedIn { exportLauncher.launch("wordbuddy-notebooks-$today.json") })
                MenuRow("导入生词本", "从导出的 JSON 文件恢复", signedIn { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) })
                MenuRow("词搭子学院", "新闻判断题与校园闯关", signedIn(onOpenAcademy))
                // Built by hand rather than with MenuRow, so the detail line can be the icon
                // caption instead of plain text.
                Column(Modifier.fillMaxWidth().clickable(onClick = signedIn(onOpenTools)).padding(vertical = sdp(10))) {
                    Text("工具箱", color = Stellar.onSurface, fontSize = ssp(15))
                    ShortVideoToolsCaption()
                }
            }
        }
    }

    // Shown only while a date is chosen and no request is running. It hides as soon as the video
    // starts, and finishMakeupApi clears the date when the result arrives.
    makeupDate.value?.takeIf { !checkInBusy.value }?.let { date ->
        AlertDialog(
            onDismissRequest = { makeupDate.value = null },
            title = { Text("补签 ${date.monthValue}月${date.dayOfMonth}日") },
            text = { Text("看完一段激励视频即可补签这一天") },
            confirmButton = {
                TextButton(onClick = {
                    val act = context.findActivity()
                    if (act != null) {
                        // Set before the coroutine starts, so the dialog disappears and other
                        // make-up or check-in taps are ignored.
                        checkInBusy.value = true
                        scope.launch {
                            // A fresh BooleanRef is made for this attempt and passed along with
                            // the date and the state holders that the result is written into.
                            waitForMakeupRewardAndShow(context, act, makeupDate, checkInBusy, Ref.BooleanRef(), onMakeupCheckIn, date, onLogin, checkInSuccess)
                        }
                    }
                }) { Text("看视频补签") }
            },
            dismissButton = { TextButton(onClick = { makeupDate.value = null }) { Text("取消") } },
        )
    }
    // The same dialog serves both paths. The title switches on whether the success carries a
    // make-up date.
    checkInSuccess.value?.let { success ->
        AlertDialog(
            onDismissRequest = { checkInSuccess.value = null },
            title = { Text(if (success.makeupDate != null) "补签成功" else "签到成功") },
            text = { Text("获得 ${success.pointsEarned} 搭币，已连续签到 ${success.streakDays} 天") },
            confirmButton = { TextButton(onClick = { checkInSuccess.value = null }) { Text("好的") } },
        )
    }
}

/** One day of the check-in row: its date, its reward or a tick, and 补签 on a missed day. */
@Composable
internal fun CheckInDayCell(item: CheckInDaySlot, cellModifier: Modifier, onClick: () -> Unit) {
    // The first match wins: a claimed day is cyan even if it is today, an unclaimed today is gold,
    // and a missed past day is pink.
    val accent = when {
        item.claimed -> Stellar.cyan
        item.isClaimTarget -> Stellar.gold
        item.canMakeup -> Stellar.pink
        else -> Stellar.outline
    }
    Column(
        cellModifier.clip(RoundedCornerShape(sdp(10))).clickable(onClick = onClick).padding(vertical = sdp(6)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The circle is filled only for a claimed day. Otherwise it is an outline in the accent
        // colour.
        Box(
            Modifier.size(sdp(36)).clip(CircleShape)
                .background(if (item.claimed) accent else Color.Transparent)
                .border(1.5.dp, accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (item.claimed) "✓" else "+${item.reward}",
                color = if (item.claimed) Stellar.onPrimary else accent,
                fontSize = ssp(if (item.claimed) 14 else 10),
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(sdp(4)))
        // Today reads 今天 and a missed day reads 补签. Future days and claimed past days show
        // month/day.
        Text(
            when {
                item.isToday -> "今天"
                item.canMakeup -> "补签"
                else -> "${item.date.monthValue}/${item.date.dayOfMonth}"
            },
            color = if (item.isToday || item.canMakeup) accent else Stellar.onSurfaceVariant,
            fontSize = ssp(11),
        )
    }
}

/**
 * Shows the reward video; once it closes, claims its points, telling the claim whether the
 * video's reward callback came. Runs on the UI thread.
 */
internal fun showAd(
    act: Activity,
    rewarded: Ref.BooleanRef,
    onClaimRewardVideo: (RewardVideoController.Watch, Boolean, (Result<RewardVideoClaim>) -> Unit) -> Unit,
    rewardVideoBusy: MutableState<Boolean>,
    context: Context,
) {
    // lateinit because onClosed needs the Watch that show returns, and the callbacks object has to
    // exist before show is called.
    lateinit var watch: RewardVideoController.Watch
    watch = RewardVideoController.show(act, object : RewardVideoController.Callbacks {
        override fun onShown() = Unit
        // Only records the reward. The claim itself waits for onClosed, so it is made once the
        // video is gone.
        override fun onRewarded() {
            rewarded.element = true
        }
        // No claim follows a failed video. The busy flag is freed here so the button can be tapped
        // again.
        override fun onFailed(reason: String) {
            rewardVideoBusy.value = false
            toast(context, "广告播放失败：$reason")
        }
        override fun onClosed() {
            // Claims even if no reward callback came, passing false so the claim handler can
            // decide. The busy flag is cleared only when the claim answers.
            onClaimRewardVideo(watch, rewarded.element) { result ->
                rewardVideoBusy.value = false
                result.onSuccess { toast(context, "获得 ${it.pointsEarned} 搭币") }
                    .onFailure { toast(context, it.message ?: "搭币发放失败") }
            }
        }
    })
}

/**
 * Makes up [date] once the make-up video is done. Both onRewarded and onClosed come here, so
 * [confirmStarted] lets only the first one through.
 */
internal fun finishMakeupApi(
    confirmStarted: Ref.BooleanRef,
    onMakeupCheckIn: (String, (CheckInResult) -> Unit) -> Unit,
    date: LocalDate,
    act: Activity,
    checkInBusy: MutableState<Boolean>,
    makeupDate: MutableState<LocalDate?>,
    context: Context,
    onLogin: () -> Unit,
    checkInSuccess: MutableState<CheckInResult.Success?>,
) {
    // Lets only the first caller through. Without this guard the date would be submitted twice.
    if (confirmStarted.element) return
    confirmStarted.element = true
    onMakeupCheckIn(date.toString()) { result ->
        act.runOnUiThread {
            checkInBusy.value = false
            // Clearing the date also removes the make-up dialog for good, whatever the result.
            makeupDate.value = null
            when (result) {
                is CheckInResult.Success -> checkInSuccess.value = result
                CheckInResult.NeedLogin -> onLogin()
                CheckInResult.AlreadyCheckedIn -> toast(context, "这一天已经签到过了")
                is CheckInResult.Failed -> toast(context, result.message)
                CheckInResult.Pending -> Unit
            }
        }
    }
}

/**
 * Always uses the long duration.
 */
internal fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

/** A rounded card of the profile page. */
@Composable
internal fun ProfileCard(content: @Composable () -> Unit) {
    // The outer padding sits outside the clip, leaving a margin around the card. The inner padding
    // spaces the content from the card's edge.
    Column(
        Modifier.padding(horizontal = sdp(12)).fillMaxWidth().clip(RoundedCornerShape(sdp(18)))
            .background(Stellar.surfaceContainer).padding(sdp(16)),
    ) { content() }
}

@Composable
internal fun PillButton(text: String, onClick: () -> Unit) {
    // A corner radius of 999 sdp is larger than any pill's half-height, so both ends come out
    // fully round.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(sdp(999))).background(Stellar.cyan).clickable(onClick = onClick)
            .padding(horizontal = sdp(14), vertical = sdp(8)),
        color = Stellar.onPrimary,
        fontSize = ssp(13),
        fontWeight = FontWeight.Bold,
    )
}

/** A tappable line: a title and, under it, a short explanation or the current value. */
@Composable
internal fun MenuRow(title: String, detail: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = sdp(10)), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Stellar.onSurface, fontSize = ssp(15))
            // An empty detail drops the second line entirely rather than leaving a blank one.
            if (detail.isNotEmpty()) {
                Text(detail, color = Stellar.onSurfaceVariant, fontSize = ssp(12), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Empty by default. ToolsScreen passes an icon here.
        trailing()
    }
}

/**
 * Both icons carry content descriptions, so screen readers name each platform before reading
 * the caption.
 */
@Composable
private fun ShortVideoToolsCaption() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.sdp),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_douyin),
                contentDescription = "抖音",
                modifier = Modifier.size(16.sdp),
            )
            Image(
               painter = painterResource(R.drawable.ic_kuaishou),
               contentDescription = "快手",
               modifier = Modifier.size(16.sdp),
           )
            // Weight 1f gives the caption only the width left after two 16.sdp icons and two 4.sdp
            // gaps. With one line and ellipsis, a long caption is cut short rather than squeezing
            // the icons.
            Text(
                "（抖音和快手短视频下载）",
                modifier = Modifier.weight(1f),
                color = Stellar.onSurfaceVariant.copy(alpha = 0.85f),
                fontSize = 12.ssp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
}
