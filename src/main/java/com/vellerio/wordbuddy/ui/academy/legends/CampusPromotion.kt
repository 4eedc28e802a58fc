/*
 * Draws the three graduation screens of the campus mode, each as a timed sequence driven by
 * lifecycle-bound coroutines. The brief screen stamps a seal, then offers two gifts with a
 * nine-second countdown that picks points on its own. The report screen steps through ReportPage
 * entries, typing an intro, revealing subject rows one by one and then highlighting a grade. The
 * walk screen slides a character across a school image before showing the destination. All three
 * share PromotionScene for background, cutout padding and the exit menu, and use typePromotionLine
 * for letter-by-letter captions with ticks.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalContext
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.ui.academy.AcademyPlayerAvatar
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.hypot
import kotlin.math.ceil

/**
 * Fixed order for the notice table: subjects listed here come first in this order, and any other
 * tally key is appended after them alphabetically.
 */
private val ReportSubjects = listOf(
    "语文", "数学", "历史", "地理", "自然", "常识", "音乐", "品德", "生理", "体育", "美术", "英语",
    "道德与法治", "思想政治", "物理", "化学", "生物学", "信息科技", "通用技术", "劳动",
    "综合实践活动", "新闻"
)
/**
 * Indexed from best to worst, so index i is shown as rank 5 - i and a grade g highlights index 5 -
 * g.
 */
private val ReportComments = listOf("天才! 佩服佩服!!", "秀才! 答得好!", "真・・・普通", "可惜，加油!", "不行! 你快留级了!")
/**
 * Formats the report timestamp to the minute, for example 2-digit month and day with a 24-hour
 * clock.
 */
private val ReportTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA)

@Composable
fun CampusPromotionBrief(
    art: CampusArt,
    lives: Int,
    score: Int,
    busy: Boolean,
    error: String?,
    onGift: (CampusPromotionGift) -> Unit,
    onExit: () -> Unit,
    onGraduation: (() -> Unit)? = null
) {
    // The application context keys the remembered narrator, sounds and session store, so they are
    // not rebuilt when the activity context changes.
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holding the callbacks in updated state lets the long-running effects call the newest lambdas
    // without restarting.
    val latestGift = rememberUpdatedState(onGift)
    val latestGraduation = rememberUpdatedState(onGraduation)
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    val sounds = remember(context) { CampusAnswerSounds(context) }
    val hand = remember { Animatable(-160f) }
    val seal = remember { Animatable(0f) }
    var caption by remember { mutableStateOf("") }
    // Saved across recreation so a finished stamp sequence does not replay; the countdown value
    // below is saved for the same reason.
    var ready by rememberSaveable { mutableStateOf(false) }
    var seconds by rememberSaveable { mutableIntStateOf(9) }
    // Both helpers are released when the screen leaves composition, not on pause.
    DisposableEffect(narrator, sounds) {
        onDispose {
            narrator.release()
            sounds.close()
        }
    }
    // Runs only until ready; repeatOnLifecycle restarts the whole block from the first snap each
    // time the screen resumes, so a paused intro replays cleanly.
    LaunchedEffect(lifecycle, ready) {
        if (ready) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            caption = ""
            hand.snapTo(-160f)
            seal.snapTo(0f)
            // The hand moves from y -160 to 60 in 520 ms, the seal becomes fully visible at the
            // bottom of that stroke, and then the hand returns.
            hand.animateTo(60f, tween(520))
            sounds.goalTick()
            seal.snapTo(1f)
            hand.animateTo(-160f, tween(520))
            typePromotionLine("恭喜您毕业！", sounds) { caption = it }
            delay(760)
            // With a graduation callback the gift choice is never shown here and ready stays
            // false; only without one does the gift step begin.
            if (onGraduation != null) {
                latestGraduation.value?.invoke()
            } else {
                ready = true
            }
        }
    }
    // Restarts whenever busy or error changes, so the countdown pauses while a gift request runs
    // and stops for good once an error is present.
    LaunchedEffect(ready, busy, error, lifecycle) {
        if (!ready || busy || error != null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Each pass waits a second, decrements and ticks; reaching zero picks the points gift
            // once, and because seconds is saved a resumed screen at zero never counts again.
            while (seconds > 0) {
                delay(1_000)
                seconds -= 1
                sounds.goalTick()
                if (seconds == 0) latestGift.value(CampusPromotionGift.Points)
            }
        }
    }
    PromotionScene(onExit, Color(0xFF1A5CAD)) { frame, width ->
        Image(
            art.image("promotion_brief"),
            null,
            frame.bounds(width / 2f, 195f, width, CampusHeight),
            contentScale = ContentScale.FillBounds
        )
        Image(
            art.image("promotion_seal"),
            "合格",
            frame.bounds(width / 2f, 188f, 170f, 170f).graphicsLayer { alpha = seal.value }
        )
        // The hand is drawn only during the stamp sequence; its vertical position follows the
        // animation value directly.
        if (!ready) Image(
            art.image("promotion_hand"),
            null,
            frame.bounds(width / 2f, hand.value, 160f, 265f)
        )
        ResultLabel(
            if (ready) "请选择你的合格贺礼。" else caption,
            frame.bounds(
                width / 2f,
                26f,
                0.75f * width,
                47f
            ),
            frame.sp(23f),
            Color.White
        )
        if (ready) {
            val giftShape = RoundedCornerShape(frame.dp(8f))
            // The two gifts sit 55 units apart, at y 181 and 236; clicks are ignored while a
            // request is busy.
            listOf(
                "1.  奖励两万分" to CampusPromotionGift.Points,
                "2.  生命值 + 1" to CampusPromotionGift.Life
            ).forEachIndexed { index, (label, gift) ->
                ResultLabel(
                    label,
                    frame.bounds(
                        width / 2f,
                        181f + index * 55f,
                        min(260f, 0.35f * width),
                        46f
                    )
                        .background(Color(0xFF0A3691), giftShape)
                        .border(frame.dp(1.5f), Color(0xFF61BAFF), giftShape)
                        .clickable(enabled = !busy, role = Role.Button) { onGift(gift) },
                    frame.sp(22f),
                    Color.White
                )
            }
            val hudY = 302f
            frame.CampusHud(
                lives,
                score,
                frame.bounds(
                    width / 2f,
                    hudY,
                    174f,
                    29f
                )
            )
            // An error replaces the countdown circle; the counter also disappears once it reaches
            // zero.
            if (error != null) ResultLabel(
                error,
                frame.bounds(width / 2f, 345f, 0.58f * width, 36f),
                frame.sp(16f),
                Color.White
            )
            else if (seconds > 0) ResultLabel(
                seconds.toString(),
                frame.bounds(
                    0.90f * width,
                    109f,
                    59f,
                    59f
                ).background(Color.White, CircleShape),
                frame.sp(34f),
                Color(0xFFD1141A)
            )
        }
    }
}

@Composable
fun CampusPromotionReport(
    stage: String,
    subjects: Map<String, CampusTally>,
    onExit: () -> Unit,
    onComplete: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val latestComplete = rememberUpdatedState(onComplete)
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    val sounds = remember(context) { CampusAnswerSounds(context) }
    // The current page and revealed row count are saved, so recreation resumes at the same page
    // and row rather than starting over.
    var page by rememberSaveable { mutableStateOf(ReportPage.Intro) }
    // Saved so the printed generation time stays fixed after recreation instead of moving to the
    // new clock time.
    val generatedAt = rememberSaveable { LocalDateTime.now().format(ReportTimeFormat) }
    // Read once per context; a missing session gives an empty name, which later suppresses the
    // watermark.
    val nickname = remember(context) { SessionStore(context).load()?.displayNickname.orEmpty() }
    var ready by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    var visibleRows by rememberSaveable { mutableIntStateOf(0) }
    var highlight by remember { mutableStateOf(false) }
    val asked = subjects.values.sumOf { it.asked }
    val correct = subjects.values.sumOf { it.correct }
    // Rounded to the nearest whole percent, e.g. 7 of 8 correct gives 87.5, rounded to 88, which
    // lands in grade 4; no questions asked gives 0 and grade 1.
    val percent = if (asked == 0) 0 else (correct * 100.0 / asked).roundToInt()
    val grade = when {
        percent >= 90 -> 5
        percent >= 75 -> 4
        percent >= 60 -> 3
        percent >= 40 -> 2
        else -> 1
    }
    // Always holds at least two rows: a dash placeholder when no subject has a tally, plus the
    // final total row.
    val noticeRows = remember(subjects) {
        val ordered = ReportSubjects + subjects.keys.filterNot { it in ReportSubjects.toSet() }.sorted()
        (ordered.mapNotNull { subject ->
            subjects[subject]?.let { listOf(subject, "${it.asked}道", "${it.correct}道") }
        }.ifEmpty { listOf(listOf("—", "0道", "0道")) }) +
            listOf(listOf("合计", "${asked}道", "${correct}道"))
    }
    DisposableEffect(narrator, sounds) {
        onDispose {
            narrator.release()
            sounds.close()
        }
    }
    // Restarts on every page change and every resume; ready is set only when a page's animation
    // has finished, which is what enables tapping.
    LaunchedEffect(page, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            when (page) {
                ReportPage.Intro -> {
                    typed = ""
                    typePromotionLine("同学，恭喜你毕业。你的成绩单已经生成，请注意查收", sounds) { typed = it }
                    delay(1_000)
                    // Moves to the next declared ReportPage entry without waiting for a tap.
                    page = ReportPage.entries[page.ordinal + 1]
                }

                ReportPage.Grade -> {
                    highlight = false
                    delay(600)
                    sounds.goalTick()
                    highlight = true
                    ready = true
                }

                else -> {
                    // Reveals one row every 160 ms with a tick; since visibleRows is saved, a
                    // resumed screen continues from where it stopped, and a fully revealed table
                    // marks ready at once.
                    while (visibleRows < noticeRows.size) {
                        delay(160)
                        visibleRows += 1
                        sounds.goalTick()
                    }
                    ready = true
                }
            }
        }
    }
    PromotionScene(
        onExit,
        if (
            page == ReportPage.Intro
        ) {
            Color(0xFF1F6B9E)
        } else {
            Color(0xFFDBDBDB)
        }
    ) { frame, width ->
        fun advance() {
            if (!ready) return
            ready = false
            if (page == ReportPage.Grade) latestComplete.value() else page = ReportPage.entries[page.ordinal + 1]
        }
        Box(
            Modifier
                .fillMaxSize()
                .let {
                    // The intro page has no tap target because it advances by itself after typing.
                    if (ready && page != ReportPage.Intro) {
                        it.clickable(onClickLabel = "继续", role = Role.Button) { advance() }
                    } else it
                }
        ) {
            // Two nested borders draw a double frame, the inner one 15 units narrower.
            Box(
                frame.bounds(width / 2f, 195f, 0.92f * width, 343f)
                    .border(frame.dp(6f), Color(0xFFC71F29))
            )
            Box(
                frame.bounds(width / 2f, 195f, 0.92f * width - 15f, 328f)
                    .border(frame.dp(2f), Color(0xFF8C141A))
            )
            if (page == ReportPage.Intro) {
                ResultLabel(
                    "校园传奇",
                    frame.bounds(
                        width / 2f,
                        64f,
                        0.57f * width,
                        40f
                    ).background(Color.LightGray),
                    frame.sp(22f),
                    Color(0xFF333333)
                )
                Box(
                    frame.bounds(
                        width / 2f,
                        188f,
                        0.66f * width,
                        144f
                    ).background(Color(0xFF144DB8))
                        .border(frame.dp(5f), Color(0xFFBFC7CC))
                )
                frame.CampusPlayer(0.30f * width, 258f, true)
                frame.CampusPlayer(0.70f * width, 258f, false)
                Box(
                    frame.bounds(width / 2f, 321f, min(0.7f * width, 370f), 77f)
                        .background(Color.Black), Alignment.Center
                ) {
                    Text(
                        typed,
                        color = Color.White,
                        fontSize = frame.sp(21f),
                        lineHeight = frame.sp(28f),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // The grade page shows the accuracy percentage and the ranked comment table; the
                // other non-intro page shows the subject tally table.
                val grading = page == ReportPage.Grade
                ResultLabel(
                    "$stage 通知表",
                    frame.bounds(
                        width / 2f,
                        64f,
                        0.52f * width,
                        42f
                    ),
                    frame.sp(27f),
                    Color.Black
                )
                ReportAccuracy(frame, 0.15f * width, min(86f, 0.18f * width), percent.takeIf { grading })
                Box(
                    frame.bounds(
                        0.85f * width,
                        203f,
                        min(86f, 0.18f * width),
                        min(86f, 0.18f * width)
                    ).clip(CircleShape)
                        .background(if (grading) Color(0x72BF4752) else Color(0xFF3361C7)),
                ) {
                    AcademyPlayerAvatar(Modifier.fillMaxSize())
                }
                if (grading) {
                    // Each comment becomes a row labelled with its rank, from 5 down to 1.
                    val gradeRows = ReportComments.mapIndexed { index, comment ->
                        listOf((5 - index).toString(), comment)
                    }
                    ReportTable(
                        frame,
                        width,
                        listOf("顺序", "评 价"),
                        gradeRows,
                        gradeRows.size,
                        (5 - grade).takeIf { highlight }
                    )
                } else ReportTable(
                    frame,
                    width,
                    listOf("科目", "问题数", "答对问题数"),
                    noticeRows,
                    visibleRows
                )
                // Drawn over the table so the player's nickname tiles the report area.
                if (nickname.isNotBlank()) ReportWatermark(
                    frame,
                    nickname,
                    frame.bounds(width / 2f, 195f, 0.92f * width - 19f, 324f)
                )
                ResultLabel(
                    "生成时间  $generatedAt",
                    frame.bounds(width / 2f, 339f, 0.48f * width, 22f),
                    frame.sp(13f),
                    Color(0xFF454545)
                )
            }
        }
    }
}

@Composable
fun CampusPromotionWalk(
    art: CampusArt,
    destination: String,
    onExit: () -> Unit,
    onComplete: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val latestComplete = rememberUpdatedState(onComplete)
    val sounds = remember(context) { CampusAnswerSounds(context) }
    val progress = remember { Animatable(0f) }
    val flash = remember { Animatable(0f) }
    var walking by remember { mutableStateOf(false) }
    var caption by remember { mutableStateOf("") }
    DisposableEffect(sounds) {
        onDispose {
            sounds.close()
        }
    }
    // Restarts for a new destination and on every resume, replaying the whole walk from the left
    // edge.
    LaunchedEffect(destination, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            progress.snapTo(0f)
            flash.snapTo(0f)
            caption = ""
            walking = true
            // Linear easing keeps the walk speed constant, which keeps the step rhythm below
            // evenly spaced.
            progress.animateTo(1f, tween(2_400, easing = LinearEasing))
            walking = false
            sounds.goalTick()
            flash.animateTo(1f, tween(280, easing = LinearEasing))
            typePromotionLine(destination, sounds) { caption = it }
            delay(760)
            // Called from inside the resumed block, so completion only happens while the screen is
            // visible.
            latestComplete.value()
        }
    }
    PromotionScene(onExit, Color.Black) { frame, width ->
        val stage = max(campusStages.indexOf(destination), 1)
        Box(frame.bounds(width / 2f, 121f, width, 242f).clipToBounds()) {
            Image(
                art.image("promotion_school_$stage"),
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // Progress 0 puts the walker at x = -55 and progress 1 at width + 55, so it enters and
            // leaves just past both edges.
            val x = -55f + (110f + width) * progress.value
            // sin(24π·progress) completes 12 full cycles over the 2.4 s walk; when standing the
            // pose is 0 and both shoes rest.
            val pose = if (walking) sin(24f * PI.toFloat() * progress.value) else 0f
            Canvas(frame.bounds(x, 233f, 71.44f, 11.28f)) {
                drawOval(Color(0x683D4E46), Offset.Zero, size)
            }
            listOf(-1f, 1f).forEach { side ->
                val lift = max(pose * side, 0f) * 4f
                Image(
                    art.image("promotion_shoe"),
                    null,
                    frame.bounds(
                        x + (pose * side * 7f + side * 18f) * 0.94f,
                        233f - (lift + 6f) * 0.94f,
                        26.32f,
                        13.16f
                    )
                )
            }
            Image(
                art.image("promotion_boy"),
                null,
                frame.bounds(
                    x,
                    161.56f,
                    101.52f,
                    142.88f
                )
            )
            // A full-size overlay whose alpha rises from 0 to 1 after the walk, fading the scene
            // to a pale colour.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = flash.value }
                    .background(Color(0xFFFFF5C9)))
        }
        ResultLabel(
            caption,
            frame.bounds(width / 2f, 315f, 0.90f * width, 90f),
            frame.sp(42f),
            Color.White
        )
    }
}

@Composable
private fun PromotionScene(
    onExit: () -> Unit,
    background: Color,
    content: @Composable (NewsFrame, Float) -> Unit
) {
    // The background fills behind the cutout padding, while the menu is placed outside that
    // padding, at the top end, above the content.
    Box(Modifier.fillMaxSize().background(background)) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)) {
            CampusFrame(content)
        }
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit, onRanking = null)
    }
}

@Composable
private fun ReportWatermark(frame: NewsFrame, text: String, modifier: Modifier) {
    val textSize = frame.dp(17f)
    // The paint is remembered per text and size; its low alpha byte keeps the text faint over the
    // report.
    val paint = remember(text, textSize) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x15332929
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
    }
    Canvas(modifier) {
        paint.textSize = textSize.toPx()
        // Horizontal spacing is at least 125 dp, or the text width plus 42 dp when that is wider.
        val dx = max(frame.dp(125f).toPx(), paint.measureText(text) + frame.dp(42f).toPx())
        val dy = frame.dp(69f).toPx()
        // Half the diagonal is the farthest a rotated row can reach from the centre, so stepping
        // that far in both directions covers the whole box after the -45° rotation; e.g. a 300 by
        // 200 px area gives a radius of about 180 px.
        val radius = hypot(size.width, size.height) / 2f
        val xSteps = ceil(radius / dx).toInt()
        val ySteps = ceil(radius / dy).toInt()
        // Clips to the canvas bounds, so text reaching past the rotated grid's edges is cut off.
        clipRect {
            rotate(-45f, center) {
                val canvas = drawContext.canvas
                for (row in -ySteps..ySteps) {
                    // Alternate rows are shifted by half a step
                    val offset = if (row % 2 == 0) 0f else dx / 2f
                    for (column in -xSteps..xSteps) {
                        canvas.nativeCanvas.drawText(
                            text,
                            center.x + column * dx + offset,
                            center.y + row * dy,
                            paint
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ReportAccuracy(frame: NewsFrame, x: Float, size: Float, percent: Int?) {
    // Before grading the circle uses the teal colour and the label sits centred; with a percentage
    // the label moves up to make room for the number.
    Box(
        frame.bounds(x, 203f, size, size)
            .background(if (percent == null) Color(0xFF199E9E) else Color(0xFF2966D1), CircleShape)
    )
    ResultLabel(
        "1 PLAYER",
        frame.bounds(x, if (percent == null) 203f else 191f, size, 20f),
        frame.sp(12f),
        Color.Yellow
    )
    percent?.let { ResultLabel("$it%", frame.bounds(x, 215f, size, 24f), frame.sp(19f), Color.White) }
}

@Composable
private fun ReportTable(
    frame: NewsFrame,
    width: Float,
    header: List<String>,
    rows: List<List<String>>,
    visible: Int,
    highlighted: Int? = null
) {
    // Three-column tables split width 34/33/33; any other header uses a 28/72 split.
    val columns = if (header.size == 3) listOf(0.34f, 0.33f, 0.33f) else listOf(0.28f, 0.72f)
    val tableWidth = 0.48f * width
    // The table is 48% of the width and centred, so its left edge is at 26% of the width.
    val left = (width - tableWidth) / 2f
    // The header and all rows share 220 units of height, e.g. four data rows give 44 units each;
    // the font is capped at 64% of that, so long tables shrink their text.
    val rowHeight = 220f / (rows.size + 1)
    // Row number 0 is the header, so data row i is row number i + 1; this is why the highlight
    // compares rowNumber - 1.
    listOf(header, *rows.toTypedArray()).forEachIndexed { rowNumber, row ->
        var column = left
        row.forEachIndexed { cell, value ->
            val cellWidth = columns[cell] * tableWidth
            val color = if (highlighted == null || (rowNumber - 1) != highlighted ||
                rowNumber == 0
            ) {
                Color.White
            } else {
                Color(0xFF33B8F2)
            }
            ResultLabel(
                if (rowNumber > visible) "" else value,
                frame.bounds(
                    column + cellWidth / 2f,
                    96f + (rowNumber + .5f) * rowHeight,
                    cellWidth,
                    rowHeight
                ).background(color)
                    .border(frame.dp(.6f), Color.Black),
                frame.sp(min(16f, rowHeight * .64f)),
                Color.Black
            )
            column += cellWidth
        }
    }
}

/**
 * Emits one growing prefix per character, ticking on non-whitespace and waiting beat ms each; a
 * six-character line takes six updates, about 288 ms.
 */
internal suspend fun typePromotionLine(line: String, sounds: CampusAnswerSounds, beat: Long = 48L, onType: (String) -> Unit) {
    repeat(line.length) { index ->
        onType(line.take(index + 1))
        if (!line[index].isWhitespace()) sounds.goalTick()
        delay(beat)
    }
}
