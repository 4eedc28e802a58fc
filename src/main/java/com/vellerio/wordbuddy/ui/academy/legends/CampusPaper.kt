/*
 * Maps question kinds to six paper styles and renders the full-screen quiz layout for each one.
 * CampusPaperScreen draws a style-specific Canvas backdrop, then adds a cutout-padded frame that
 * holds the HUD, the goal row, the question content and an optional timer, and finally places the
 * exit menu in the top-end corner. Layout values are design units, which helpers such as bounds,
 * dp and sp turn into modifiers and units. The backdrop scales by screen height over CampusHeight.
 * The timer is either a ten-segment bar or a compact speech bubble, and CampusPaperOption draws
 * one tappable answer row.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame

// --- 6 つの問題形式 --------------------------------------------------------

/** 問題の種類から決まる、6 つの問題形式。 */
enum class CampusPaper {
        Blue,
        Clues,
        Picture,
        Exam,
        Touch,
        Objects,
        ;

        companion object {
                /**
                 * Several kinds share a style. Any unlisted kind, including an empty string, falls
                 * through to Touch.
                 */
                fun forKind(kind: String): CampusPaper =
                        when (kind) {
                                "choice", "trueFalse" -> Blue
                                "heuristic" -> Clues
                                "pictureGuess", "drawGuess" -> Picture
                                "graduation" -> Exam
                                "findObjects" -> Objects
                                else -> Touch
                        }
        }
}

val PaperInk = Color(0xFF302015)
/**
 * Fill colour for the compact timer bubble and its tail.
 */
val PaperIvory = Color(0xFFF5EDD6)

/**
 * Full-screen paper layout: family-specific backdrop, shared HUD, goal row,
 * optional timer and exit menu around the question [content].
 */
@Composable
fun CampusPaperScreen(
    paper: CampusPaper,
    lives: Int,
    score: Int,
    roundResults: List<Boolean>,
    goal: Int,
    timeLeft: Int,
    compactHud: Boolean,
    showTimer: Boolean,
    locked: Boolean,
    onExit: () -> Unit,
    showGoal: Boolean = false,
    content: @Composable NewsFrame.(Float) -> Unit,
) {
    // The backdrop sits outside the cutout padding, so it fills the whole screen while the HUD and
    // content avoid the cutout.
    Box(modifier = Modifier.fillMaxSize()) {
        CampusPaperBackdrop(paper)
        Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)) {
            CampusFrame { width ->
                val hudWidth = minOf(190f, width * 0.28f)
                // Blue is inset further, to 32 units on both axes, against 12 left and 24 top for
                // the other styles.
                val leftX = if (paper == CampusPaper.Blue) 32f else 12f
                val top = if (paper == CampusPaper.Blue) 32f else 24f
                // Each goal row adds 19 units. For example, two rows with top 24 give hudBottom =
                // 24 + 38 − 7 = 55, which both the sheet and the timer measure from.
                val hudBottom = top + goalHudRows(width, goal) * 19f - 7f
                CampusHud(lives = lives, score = score, modifier = bounds(leftX + hudWidth / 2f, top, hudWidth, 30f))
                CampusGoalHud(width, goal, roundResults, showGoal, top)
                // In compact or locked mode the content gets the whole frame and overlaps the HUD
                // area.
                if (compactHud || locked) {
                    content(width)
                } else {
                    // The question sheet sits in its own frame below the HUD rows.
                    val sheetTop = 40f + hudBottom
                    Box(
                        modifier = Modifier.absoluteOffset(
                            y = dp(sheetTop),
                        ).fillMaxWidth().height(dp(CampusHeight - sheetTop)),
                    ) {
                        // A nested CampusFrame gives the content a fresh width measured inside the
                        // offset sheet.
                        CampusFrame(content)
                    }
                }
                // The timer is hidden whenever input is locked, even if showTimer is true.
                if (showTimer && !locked) {
                    CampusPaperTimer(width, paper, timeLeft, compactHud, hudBottom)
                }
            }
        }
        // Only Blue pushes the menu down and inward by extra padding.
        val menuOffset = if (paper == CampusPaper.Blue) Modifier.padding(top = 12.dp, end = 6.dp) else Modifier
        CampusMenu(modifier = Modifier.align(Alignment.TopEnd).then(menuOffset), onExit = onExit)
    }
}

@Composable
private fun CampusPaperBackdrop(paper: CampusPaper) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // s converts design units to pixels using the screen height, so the backdrop scales with
        // height.
        val s = size.height / CampusHeight
        when (paper) {
            CampusPaper.Blue -> {
                drawRect(Color(0xFFC72924))
                // The border stroke is inset 10 units from every edge.
                drawRect(
                    Color(0xFFEAC78C), Offset(10f * s, 10f * s),
                    Size(size.width - 20f * s, size.height - 20f * s), style = Stroke(6f * s),
                )
            }
            CampusPaper.Picture, CampusPaper.Exam -> {
                val isPicture = paper == CampusPaper.Picture
                val grid = 36f * s
                drawRect(Color(if (isPicture) 0xFF21964E else 0xFF4385D1))
                // Checkerboard: every other tile, shifted by one on odd rows.
                for (y in 0..(size.height / grid).toInt()) {
                    // Odd rows start at column 1, so row 0 fills columns 0, 2, 4 and row 1 fills
                    // columns 1, 3, 5, giving a checkerboard.
                    for (x in (y % 2)..(size.width / grid).toInt() step 2) {
                        drawRect(
                            color = if (isPicture) Color(0xFF217533) else Color(0xFF2E6BB8),
                            topLeft = Offset(x * grid, y * grid),
                            size = Size(grid, grid),
                        )
                    }
                }
            }
            CampusPaper.Clues -> {
                drawRect(Color(0xFF85C7F5))
                // The block width is converted back to design units, so it spans 55% of the screen
                // width whatever the scale.
                drawBackdropBlock(s, 0.50f, 156f, size.width / s * 0.55f, 109f, Color(0xFFC7B89E))
                drawBackdropBlock(s, 0.50f, 90f, size.width / s * 0.58f, 16f, Color(0xFF8C3830))
                val player = Offset(size.width / 2f, 125f * s)
                drawCircle(Color(0xFFF5EAC1), 10f * s, player)
                drawCircle(Color(0xFF45413C), 10f * s, player, style = Stroke(1.5f * s))
                // Draws a 3 × 6 grid of 18 × 14 blocks. The columns sit at 28% to 73% of the width
                // in 9% steps, and the rows are 27 units apart.
                repeat(3) { row -> repeat(6) { col ->
                    drawBackdropBlock(s, 0.28f + col * 0.09f, 156f + row * 27f, 18f, 14f, Color(0xFF8CBFE6))
                } }
                // The pink band is drawn last, so it paints over anything already in the bottom
                // 42% of the screen.
                drawRect(Color(0xFFEB8CB8), Offset(0f, size.height * 0.58f), Size(size.width, size.height * 0.42f))
            }
            CampusPaper.Touch -> drawRect(Color(0xFF2860AF))
            CampusPaper.Objects -> drawRect(Color(0xFF152B2B))
        }
    }
}

/**
 * Takes x as a fraction of the screen width and y, w and h in design units, and centres the block
 * on (x, y). For example, with width 1000, s = 2, x = 0.5 and w = 100, the left edge is at 500 −
 * 100 = 400.
 */
private fun DrawScope.drawBackdropBlock(s: Float, x: Float, y: Float, w: Float, h: Float, color: Color) {
    drawRect(color, Offset(size.width * x - w * s / 2f, (y - h / 2f) * s), Size(w * s, h * s))
}

@Composable
fun NewsFrame.CampusPlayer(x: Float, y: Float, running: Boolean, scale: Float = 1f) {
    // The 60 × 76-unit figure is scaled by scale, and bounds gets y lifted by half the height, 38
    // units.
    Canvas(bounds(x, y - 38f * scale, 60f * scale, 76f * scale)) {
        // u maps the 76-unit design height onto the actual canvas height.
        val u = size.height / 76f
        // The running flag switches the body colour and, in the hair rectangle below, the hair
        // colour.
        drawRoundRect(if (running) Color(0xFF4073D9) else Color(0xFFEB738C), Offset(12f * u, 37f * u), Size(36f * u, 39f * u), CornerRadius(6f * u))
        drawCircle(Color(0xFFFFDBB8), 22f * u, Offset(30f * u, 27f * u))
        drawRoundRect(if (running) Color(0xFF261F1A) else Color(0xFF73472E), Offset(10f * u, 5f * u), Size(40f * u, 16f * u), CornerRadius(4f * u))
        listOf(23f, 37f).forEach { drawCircle(Color(0xFF15100C), 2.6f * u, Offset(it * u, 25f * u)) }
    }
}

@Composable
private fun NewsFrame.CampusPaperTimer(
    frameWidth: Float,
    paper: CampusPaper,
    timeLeft: Int,
    compactHud: Boolean,
    hudBottom: Float,
) {
    val rawY = when (paper) {
        CampusPaper.Clues -> 187.2f
        CampusPaper.Exam -> 148.2f
        CampusPaper.Objects -> 301f
        else -> 347.1f
    }
    if (!compactHud) {
        // Ten-segment bar, one lit segment per remaining second.
        val width = if (paper == CampusPaper.Clues) frameWidth * 0.62f else frameWidth * 0.44f
        val barColor = Color(0xFFFFCC24)
        val backColor = Color(0xFF8D4905)
        // The description is set on the bar itself, so screen readers hear the remaining seconds
        // rather than only the drawn segments.
        Canvas(bounds(frameWidth / 2f, hudBottom + 25f, width, 19f).semantics(mergeDescendants = false) {
            contentDescription = "剩余 $timeLeft 秒"
        }) {
            // v scales the 19-unit design height to the canvas. The gap is used both between
            // segments and as the thickness of the top and bottom rails.
            val v = size.height / 19f
            val gap = 4f * v
            // The ten segments share the width left after 11-unit side margins and nine gaps. For
            // example, with v = 1 and width 200, each segment is (200 − 22 − 36) / 10 = 14.2.
            val barWidth = (size.width - 22f * v - 9f * gap) / 10f
            drawRect(backColor)
            // Segment i is lit while timeLeft > i. At 3 seconds segments 0 to 2 are ivory; at 10
            // or more all of them are lit, and at 0 or less none are.
            repeat(10) { drawRect(if (timeLeft > it) Color(0xFFF7F3DC) else Color(0xFF12213A), Offset(11f * v + it * (barWidth + gap), gap), Size(barWidth, size.height - 2f * gap)) }
            // Rounded rails run across the top and bottom edges, over the segment area.
            listOf(0f, size.height - gap).forEach { drawRoundRect(barColor, Offset(0f, it), Size(size.width, gap), CornerRadius(gap / 2f)) }
        }
        // The TIMER label sits 8 units below hudBottom, above the bar at 25 units.
        Box(bounds(frameWidth / 2f, hudBottom + 8f, 120f, 16f), contentAlignment = Alignment.Center) {
            CampusLabel("TIMER", fontSize = 13f, color = barColor)
        }
    } else {
        // Speech-bubble countdown with a small tail below it.
        val topOffset = when (paper) {
            CampusPaper.Blue, CampusPaper.Picture, CampusPaper.Exam -> 149f
            CampusPaper.Clues -> 176f
            CampusPaper.Touch -> rawY
            CampusPaper.Objects -> 307f
        }
        // Touch centres the bubble; Objects sits at 85.5% of the width, and every other style at
        // 90%.
        val centerX = if (paper == CampusPaper.Touch) frameWidth / 2f else frameWidth * (if (paper == CampusPaper.Objects) 0.855f else 0.90f)
        val shape = RoundedCornerShape(dp(19f))
        // The tail is drawn before the bubble, so the bubble covers it wherever they overlap.
        Canvas(bounds(centerX + 9f, topOffset + 18f, 15f, 15f)) {
            // The triangle has a flat top edge and a tip at 35% of the width along the bottom, so
            // it points downward from the bubble.
            val path = Path().apply { moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width * 0.35f, size.height); close() }
            drawPath(path, PaperIvory)
        }
        Box(
            modifier = bounds(centerX, topOffset, 65f, 40f).background(PaperIvory, shape).semantics(mergeDescendants = false) { contentDescription = "剩余 $timeLeft 秒" },
            contentAlignment = Alignment.Center,
        ) {
            Text("$timeLeft", color = Color(0xFFAB231C), fontSize = sp(34f), fontWeight = FontWeight.Black)
        }
    }
}

@Composable
fun NewsFrame.CampusPaperOption(
    index: Int,
    text: String,
    modifier: Modifier,
    textColor: Color,
    borderColor: Color,
    fontSize: Float,
    enabled: Boolean,
    selected: Boolean = false,
    fill: Color? = null,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(dp(5f))
    // With no fill the row has neither background nor border. With a fill it also gets a border at
    // 65% of borderColor's alpha.
    val withFill = if (fill == null) modifier else modifier.background(fill, shape).border(dp(1f), borderColor.copy(alpha = 0.65f), shape)
    Row(
        modifier = withFill
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = dp(7f)),
        horizontalArrangement = Arrangement.spacedBy(dp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A negative index hides the number column. When selected, a check mark replaces the
        // 1-based number, so index 0 shows "1".
        if (index >= 0) {
            Text(if (selected) "✓" else "${index + 1}", color = borderColor, fontSize = sp(fontSize + 3f), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        // Option text wraps to at most three lines, with line height two units above the font
        // size.
        Text(text, color = textColor, fontSize = sp(fontSize), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start, lineHeight = sp(fontSize + 2f), maxLines = 3)
    }
}
