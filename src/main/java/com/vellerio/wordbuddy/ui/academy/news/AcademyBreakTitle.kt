/*
 * Plays a one-shot title animation over a painted brick backdrop and calls onComplete when it
 * ends. A single LaunchedEffect drives four Animatable values and a talking flag in a fixed order,
 * and the layout reads them inside graphicsLayer blocks, so motion moves drawing without changing
 * layout. The title and boy are sized in design units obtained by dividing the available height by
 * FrameHeight, then placed through the NewsFrame helper. BrickWall is drawn first, so everything
 * else sits on top of it.
 */
package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInQuad
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 课间休息标题：砖墙背景上标题逐字从屏幕上方落下，随后小男孩落地并说"开始啦"，最后跳出屏幕。
private const val BoyHeight = 148f
/**
 * Seven characters, so index 3 is the middle one that the layout centers on midX.
 */
private const val BreakTitle = "词搭子课间休息"

private val Mortar = Color(0xFF6B3D19)
private val Brick = Color(0xFFCC802E)
private val BrickShade = Color(0xFF9E5C1F)

/**
 * Each pass of the sequence lasts as long as its awaited steps, and onComplete runs only if the
 * whole pass finishes while still resumed.
 */
@Composable
fun AcademyBreakTitle(audio: AcademyNewsAudio, onComplete: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keeps the latest onComplete, so a recomposition with a new lambda does not restart the
    // effect but the new lambda is still the one called.
    val currentOnComplete by rememberUpdatedState(onComplete)
    // 初始为负值：位于屏幕上方，落到 0 即设计位置
    val upper = remember { Animatable(-0.9f) }
    val lower = remember { Animatable(-1.2f) }
    val boyDrop = remember { Animatable(-1.4f) }
    val boyExit = remember { Animatable(0f) }
    var boyTalking by remember { mutableStateOf(false) }

    LaunchedEffect(lifecycle, audio) {
        // Leaving RESUMED cancels this block mid-animation; returning restarts it from the top,
        // which is why every value is snapped back below.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            boyTalking = false
            upper.snapTo(-0.9f)
            lower.snapTo(-1.2f)
            boyDrop.snapTo(-1.4f)
            boyExit.snapTo(0f)

            // Waits for both title rows. The upper row lands at 420 ms and settles by 560 ms; the
            // lower row starts 240 ms later and settles by 800 ms.
            coroutineScope {
                launch {
                    upper.animateTo(
                        0f,
                        tween(420, easing = EaseInQuad)
                    )
                    audio.thud()
                    // A 60 ms nudge just past the resting value and an 80 ms return give a small
                    // bounce after the thud.
                    upper.animateTo(0.014f, tween(60, easing = LinearEasing))
                    upper.animateTo(0f, tween(80, easing = LinearEasing))
                }
                launch {
                    delay(240L)
                    lower.animateTo(
                        0f,
                        tween(420, easing = EaseInQuad)
                    )
                    audio.thud()
                    lower.animateTo(0.014f, tween(60, easing = LinearEasing))
                    lower.animateTo(0f, tween(80, easing = LinearEasing))
                }
            }

            // The pause counts from when both rows settle, so the boy starts falling at about 2400
            // ms and lands at about 2800 ms.
            delay(1600L)
            boyDrop.animateTo(0f, tween(400, easing = EaseInQuad))
            audio.thud()
            boyDrop.animateTo(0.03f, tween(70, easing = LinearEasing))
            boyDrop.animateTo(0f, tween(90, easing = LinearEasing))

            coroutineScope {
                // Toggles the mouth image every 70 ms, one open-and-closed cycle per 140 ms, for
                // as long as speak takes to return.
                val flap = launch {
                    while (true) {
                        boyTalking = true
                        delay(70)
                        boyTalking = false
                        delay(70)
                    }
                }
                try {
                    audio.speak(R.raw.academy_title_start)
                } finally {
                    flap.cancel()
                    boyTalking = false
                }
            }

            delay(180L)
            boyExit.animateTo(1f, tween(1280, easing = EaseInQuad))
            currentOnComplete()
        }
    }

    Box(Modifier.fillMaxSize().clipToBounds()) {
        BrickWall()
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.displayCutout)
        ) {
            val scale = maxHeight.value / FrameHeight
            // A zero height would give a zero scale, and the division on the next line would then
            // fail, so nothing is laid out.
            if (scale <= 0f) return@BoxWithConstraints
            val designWidth = maxWidth.value / scale
            val density = LocalDensity.current
            val frame = NewsFrame(scale, density.fontScale)
            // The size is capped by the width. For example, a designWidth of 1000 gives
            // min(211.68, 120) = 120, so step is 127.2.
            val titleFont = minOf(211.68001f, designWidth * 0.12f)
            val step = titleFont * 1.06f
            val midX = designWidth / 2f

            // 偶数位的字随 upper 落下，奇数位的字随 lower 落下，以第 4 个字为中心排开
            Box(
                Modifier.fillMaxSize().clearAndSetSemantics {
                    contentDescription = BreakTitle
                }
            ) {
                BreakTitle.forEachIndexed { tileIndex, letter ->
                    val tileState = if (tileIndex % 2 == 0) upper else lower
                    // Index 3 sits on midX. Index 0 is 3 steps to the left and index 6 is 3 steps
                    // to the right.
                    val letterCenter = midX + (tileIndex - 3f) * step
                    val textStyle = TextStyle(
                        fontSize = frame.sp(titleFont),
                        fontWeight = FontWeight.SemiBold
                    )
                    Box(
                        frame.bounds(
                            letterCenter,
                            340.19998f,
                            titleFont * 1.24f,
                            titleFont * 1.4f
                        ).graphicsLayer {
                            // Each glyph box is shifted by its row's animated value multiplied by
                            // FrameHeight, so all characters sharing a row move together.
                            translationY = -frame.dp(tileState.value * FrameHeight).toPx()
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        // This outline copy is drawn first with a stroke width of 12% of the font
                        // size, and the fill copy below is drawn over it.
                        Text(
                            text = letter.toString(),
                            color = Color(0xFF73470D),
                            softWrap = false,
                            maxLines = 1,
                            style = textStyle.copy(
                                drawStyle = Stroke(width = with(LocalDensity.current) { frame.dp(titleFont * 0.12f).toPx() })
                            )
                        )
                        Text(
                            text = letter.toString(),
                            color = Color(0xFFEDF0F5),
                            softWrap = false,
                            maxLines = 1,
                            style = textStyle
                        )
                    }
                }
            }

            // A larger title gives a smaller boy. For example, titleFont 211.68 gives (298.62 -
            // 97.37) / 148 ≈ 1.36, while titleFont 120 gives about 1.64 and is clamped to 1.4.
            val boyVisualScale = ((298.62f - 0.46f * titleFont) / BoyHeight).coerceIn(0.55f, 1.4f)
            val boyHeight = BoyHeight * boyVisualScale
            // With scale 1.36, boyHeight is about 201.3 and boyTop is 714.42 - 100.6 ≈ 613.8.
            val boyTop = 714.42f - boyHeight / 2f
            val idlePainter = painterResource(R.drawable.academy_title_boy_idle)
            val talkPainter = painterResource(R.drawable.academy_title_boy_talk)
            val painter = if (boyTalking) talkPainter else idlePainter
            Image(
                painter = painter,
                contentDescription = if (boyTalking) "开始啦" else null,
                modifier = frame.bounds(midX, boyTop, 104f * boyVisualScale, boyHeight)
                    .graphicsLayer {
                        val progress = boyExit.value
                        // 退场时一边平移一边跳 6 次
                        val hop = sqrt(progress) * 2f * PI.toFloat() * 6f
                        // At progress 1 the boy has moved midX plus 140 scaled units, enough to
                        // carry him past the right edge from the center.
                        translationX = frame.dp((midX + 140f * boyVisualScale) * progress).toPx()
                        // 1 - cos(hop) runs from 0 to 2, so each hop adds up to 7 scaled units of
                        // lift on top of the drop offset.
                        translationY = frame.dp(
                            boyDrop.value * -FrameHeight -
                                boyVisualScale * 3.5f * (1f - cos(hop))
                        ).toPx()
                        rotationZ = sin(hop) * 4.6f
                    }
            )
        }
    }
}

@Composable
private fun BrickWall() {
    // All sizes come from a 390-unit-tall grid scaled to the canvas height, so the wall keeps
    // about 13 rows at any screen size.
    Canvas(Modifier.fillMaxSize()) {
        drawRect(Mortar)
        val scale = size.height / 390f
        val brickW = scale * 58f
        val rowH = scale * 30f
        val faceW = 54f * scale
        val innerH = 18.720001f * scale
        val rows = (size.height / rowH).toInt()

        // The inclusive upper bound adds one more row to cover the leftover strip at the bottom.
        for (row in 0..rows) {
            val stagger = if (row % 2 == 0) 0f else brickW / 2f
            val cols = (size.width / brickW).toInt() + 1
            // Starting at -1 fills the half-brick gap that odd rows leave on the left after being
            // shifted by stagger.
            for (col in -1..cols) {
                val x = col * brickW - stagger
                val y = row * rowH
                // Each brick face is 54 by 26 units inside a 58 by 30 cell, leaving 4-unit mortar
                // lines. The top 18.72 units use the lighter color and the remaining 7.28 use the
                // shade.
                drawRect(
                    color = Brick,
                    topLeft = Offset(x, y),
                    size = Size(faceW, innerH)
                )
                drawRect(
                    color = BrickShade,
                    topLeft = Offset(x, y + innerH),
                    size = Size(faceW, 26f * scale - innerH)
                )
            }
        }
    }
}
