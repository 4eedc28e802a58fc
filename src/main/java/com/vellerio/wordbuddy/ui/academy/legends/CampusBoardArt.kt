/*
 * Shared building blocks for the campus screens, all laid out in a virtual scene 390 units high
 * that CampusFrame scales to the real height. CampusChapterMap is the stage intro. Once ready is
 * true, it slides the stage label in and waits. It then blinks the school art and label, splits
 * the picture into two doors that slide apart, and only then calls onOpenBoard. The remaining
 * composables supply the HUD, outlined labels, the dropdown menu, buttons, result text and
 * backdrop, and the last functions format points with locale grouping.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellerio.wordbuddy.ui.academy.AcademyPlayerAvatar
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Settles the chapter map's fly-in offset at zero over 550 ms. */
internal suspend fun flyIn(animation: Animatable<Float, AnimationVector1D>) {
    animation.animateTo(0f, tween(durationMillis = 550))
}

/**
 * Every layout number in these screens is on this 390-unit scale: a 780 dp tall frame gives scale
 * 2, so a 28-unit square is 56 dp.
 */
internal const val CampusHeight = 390f
val CampusGold = Color(0xFFFFE83D)
/**
 * Null by default, which leaves the history entry out of CampusMenu unless a caller provides one.
 */
val LocalCampusRanking = compositionLocalOf<(() -> Unit)?> { null }

/**
 * Origin and size are rounded to whole pixels, and each size dimension is clamped to at least 1,
 * so a very small size still draws instead of collapsing to nothing.
 */
fun DrawScope.drawCampusImage(image: ImageBitmap, origin: Offset, size: Size, alpha: Float = 1f) =
    drawImage(image, dstOffset = IntOffset(origin.x.roundToInt(), origin.y.roundToInt()),
        dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)), alpha = alpha)

@Composable
fun CampusFrame(
    content: @Composable NewsFrame.(sceneWidth: Float) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // sceneWidth is the width in scene units: a 360 × 780 dp box gives scale 2 and a scene 180
        // units wide.
        val scale = maxHeight.value / CampusHeight
        // A zero height, as in an unmeasured layout, would give scale 0 and an infinite scene
        // width, so nothing is composed.
        if (scale <= 0f) return@BoxWithConstraints
        val density = LocalDensity.current
        NewsFrame(scale, density.fontScale).content(maxWidth.value / scale)
    }
}

@Composable
internal fun CampusChapterMap(
    art: CampusArt, stage: String, lives: Int, score: Int, ready: Boolean,
    onOpenBoard: () -> Unit, onExit: () -> Unit,
    onRanking: (() -> Unit)? = LocalCampusRanking.current,
) {
    // Any stage string other than these three falls back to the elementary art.
    val stageKey = when (stage) { "初中" -> "juniorHigh"; "高中" -> "seniorHigh"; "大学" -> "university"; else -> "elementary" }
    val map = remember(art, stageKey) { art.image("map_$stageKey") }
    val schoolImage = remember(art, stageKey) { art.image("school_$stageKey") }
    // door goes 0→1 as the halves part, descend goes 1→0 as the label slides in, and flash is the
    // alpha of the school art and label. Keying on stageKey restarts all three from these values
    // for a new stage.
    val door = remember(stageKey) { Animatable(0f) }
    val descend = remember(stageKey) { Animatable(1f) }
    val flash = remember(stageKey) { Animatable(1f) }
    // The effect restarts when stage or ready changes. With ready true, the label slide runs in
    // parallel while the effect waits 2 s. Then come five 400 ms blinks (2 s in all) and a 350 ms
    // opening, and onOpenBoard is called about 4.35 s after ready.
    LaunchedEffect(stageKey, ready) {
        if (!ready) return@LaunchedEffect
        launch { descend.animateTo(0f) }
        delay(2000)
        repeat(5) { flash.animateTo(0.15f, tween(200, easing = LinearEasing)); flash.animateTo(1f, tween(200, easing = LinearEasing)) }
        door.animateTo(1f, tween(350, easing = LinearEasing))
        onOpenBoard()
    }
    // Splits the scene into two halves that slide apart like opening doors.
    Box(Modifier.fillMaxSize().drawWithContent {
        // offset grows from 0 to half the width as door goes 0→1; at 1 each half has slid fully
        // off its own side.
        val half = size.width / 2f; val offset = door.value * half
        if (offset == 0f) { drawContent(); return@drawWithContent }
        with(drawContext.canvas) {
            // The left pass clips to the shrinking left strip and shifts the content left; the
            // right pass mirrors it, so each half keeps its own side of the picture while moving
            // outward.
            save(); clipRect(0f, 0f, half - offset, size.height); translate(-offset, 0f); drawContent(); restore()
            save(); clipRect(half + offset, 0f, size.width, size.height); translate(offset, 0f); drawContent(); restore()
        }
    }) {
        CampusFrame { width ->
            val uniform = minOf(width / 820f, 1.0263158f)
            Canvas(Modifier.fillMaxSize()) {
                // s converts scene units to canvas pixels, and r is one 28-unit checker square in
                // pixels.
                val s = size.height / CampusHeight; val r = 28f * s
                drawRect(Color(0xFF2187CD))
                // Checkerboard tiles, shifted by one on every other row.
                for (y in 0..(size.height / r).toInt()) for (x in (y % 2)..(size.width / r).toInt() step 2)
                    drawRect(Color(0xFF0673BE), Offset(x * r, y * r), Size(r, r))
                // A darker band over the top 10.4% of the height, with five white ovals placed
                // along it at fixed width fractions.
                drawRect(Color(0xFF075DAF), size = Size(size.width, size.height * .104f))
                listOf(.12f, .32f, .55f, .78f, .92f).forEach { x ->
                    drawOval(Color.White, Offset(size.width * x - 35f * s, 4f * s), Size(70f * s, 20f * s))
                }
                // uniform fits the 820 × 380 map to the scene width, capped at 1.0263158 because
                // 380 × 1.0263158 ≈ 390, the full scene height; a 410-wide scene gives 0.5. The
                // rectangle is then centred both ways.
                val targetSize = Size(820f * uniform * s, 380f * uniform * s)
                val target = Offset((size.width - targetSize.width) / 2f, (size.height - targetSize.height) / 2f)
                drawCampusImage(map, target, targetSize)
                // The school layer covers the same rectangle with alpha from flash, so it blinks
                // during the five pulses while the map underneath stays solid.
                drawCampusImage(schoolImage, target, targetSize, flash.value)
            }
            CampusHud(lives, score, bounds(115f, 16f, 198f, 28f))
            Box(bounds(width * .19f, 48f, minOf(width * .32f, 250f), 42f).background(Color(0xFF6D421C), RoundedCornerShape(dp(3f))).border(dp(1.6f), Color.White, RoundedCornerShape(dp(3f))), Alignment.Center) {
                Text("校园传奇", color = Color.White, fontSize = sp(22f), fontWeight = FontWeight.Bold)
            }
            Box(bounds(width / 2f, 348f, 200f, 70f).graphicsLayer {
                // size.height / 70 is pixels per scene unit for this 70-unit-high box. At descend
                // 1, the label therefore starts one full scene width to the right and glides back
                // to its centre.
                translationX = descend.value * width * size.height / 70f; alpha = flash.value
            }, Alignment.Center) { CampusLabel(stage, 48f, CampusGold) }
        }
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit = onExit, onRanking = onRanking)
    }
}

@Composable
fun NewsFrame.CampusHud(lives: Int, score: Int, modifier: Modifier) {
    // Row order is avatar, lives, then score, with the score given extra start padding to separate
    // it from the lives count.
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(dp(7f))) {
        AcademyPlayerAvatar(Modifier.size(dp(24f)))
        Text("$lives", color = Color(0xFFFFD88C), fontSize = sp(22f), fontWeight = FontWeight.Bold)
        // %,d groups digits with the locale separator, and maxLines 1 keeps a large score from
        // wrapping inside the row.
        Text("得分 %,d".format(score), color = Color(0xFFFFEDBD), fontSize = sp(16f), fontWeight = FontWeight.Bold, maxLines = 1,
            modifier = Modifier.padding(start = dp(8f)))
    }
}

@Composable
fun NewsFrame.CampusLabel(text: String, fontSize: Float, color: Color = Color.White) =
    Text(text, style = TextStyle(color = color, fontSize = sp(fontSize), fontWeight = FontWeight.Bold,
        shadow = Shadow(Color(0xFF472803), Offset(2f, 2f), 2f), textAlign = TextAlign.Center))

@Composable
fun CampusMenu(modifier: Modifier, onExit: () -> Unit, onRanking: (() -> Unit)? = LocalCampusRanking.current,
    compact: Boolean = false, onMore: (() -> Unit)? = null, exitLabel: String = "退出校园传奇", onRestart: (() -> Unit)? = null) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        AcademyMenuButton({ open = true }, compact = compact)
        // Every item clears open before running its callback, so the menu is already dismissed
        // when that callback acts.
        DropdownMenu(open, { open = false }) {
            // The optional entries appear only when their callbacks are non-null; the exit entry
            // is always present, with a caller-supplied label.
            if (onRanking != null) DropdownMenuItem(text = { Text("历史记录") }, onClick = { open = false; onRanking() })
            if (onMore != null) DropdownMenuItem(text = { Text("游戏详情及玩法") }, onClick = { open = false; onMore() })
            if (onRestart != null) DropdownMenuItem(text = { Text("重新开始") }, onClick = { open = false; onRestart() })
            DropdownMenuItem(text = { Text(exitLabel) }, onClick = { open = false; onExit() })
        }
    }
}

@Composable
fun AcademyMenuButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here. The cutout inset and the first padding act as a margin outside
    // the rounded plate, while the last padding is space between the border and the text.
    Text(
        "☰ 菜单",
        modifier = modifier
            .windowInsetsPadding(WindowInsets.displayCutout)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .background(Color(0xFF064A7D), shape)
            .border(1.dp, Color(0xFF84CCF1), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(
                horizontal = if (compact) 6.dp else 10.dp,
                vertical = if (compact) 3.dp else 5.dp,
            ),
        color = Color.White,
        fontSize = if (compact) 9.sp else TextUnit.Unspecified,
    )
}

/** The campus push button: gold-rimmed blue plate, greyed out while disabled. */
@Composable
fun NewsFrame.CampusButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(dp(8f))
    // When disabled, the plate turns grey and clickable ignores taps, while the gold rim stays the
    // same in both states.
    Box(
        modifier.background(if (enabled) Color(0xFF0A3691) else Color(0xFF4A5566), shape)
            .border(dp(1.5f), CampusGold, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = dp(14f), vertical = dp(6f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = sp(18f), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** One bold line of result text, centred in [modifier]'s bounds. */
@Composable
fun ResultLabel(text: String, modifier: Modifier, fontSize: TextUnit, color: Color) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Allows up to two centred lines, so a longer result wraps once rather than being cut to a
        // single line.
        Text(text, color = color, fontSize = fontSize, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/** The full-screen festive backdrop behind the admission notice and the graduation stage. */
@Composable
fun CelebrationBackdrop() {
    // Fills the whole available area with a vertical gradient from a lighter red at the top to a
    // dark purple at the bottom.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF8C1F3F), Color(0xFF3A0F33)))))
}

/** Points with the locale's grouping separator: 20000 may show as "20,000". */
fun formatPoints(points: Long): String = "%,d".format(points)

/**
 * Widens to Long so both overloads share the same grouping format.
 */
fun formatPoints(points: Int): String = formatPoints(points.toLong())
