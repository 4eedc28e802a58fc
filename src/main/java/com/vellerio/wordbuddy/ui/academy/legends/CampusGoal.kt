/*
 * Shows a quiz's goal screen and a per-question progress HUD. CampusGoalIntro draws the paper as a
 * preview with a panel giving the question count. While the screen is resumed, it runs an intro
 * loop with either a narrator or graduation audio, and goalIntroDuration gives the intro's length
 * in milliseconds. goalHudRows and CampusGoalHud share one track geometry, so the row count the
 * HUD uses matches what callers compute. CampusGoalHud draws one tile per question, coloured from
 * results, and when animated lets animateGoalTick drive each tile's appearance. Audio objects
 * are created in remember and released on dispose.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsAudio
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlin.math.min

internal const val GoalFirstTileDelayMs = 150L

internal const val GoalTileMotionMs = 330

private const val GraduationRequirement = "必须全部答对才能毕业"

/**
 * Per-tile step in ms: 1650 ms spread over the gaps between tiles, capped at 115. For total 10,
 * 1650/9 = 183 is capped to 115; for 20, 1650/19 = 86. A total of 0 or 1 divides by 1, never by
 * zero.
 */
internal fun goalBeat(total: Int): Long =
    (1650L / (total - 1).coerceAtLeast(1)).coerceAtMost(115L)

/**
 * A fixed 1160 ms plus one beat per tile after the first: 10 tiles give 1160 + 9*115 = 2195 ms and
 * 20 give 1160 + 19*86 = 2794. Because beat times gaps is at most 1650, the result never exceeds
 * 2810, and a total of 0 or 1 gives 1160.
 */
fun goalIntroDuration(total: Int): Long =
    1160L + (total - 1).coerceAtLeast(0) * goalBeat(total)

/**
 * Shows the goal panel over a preview of the paper and hands onComplete to playGoalIntro.
 */
@Composable
fun CampusGoalIntro(
    paper: CampusPaper,
    lives: Int,
    score: Int,
    total: Int,
    onExit: () -> Unit,
    graduationGoal: Boolean = false,
    onComplete: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Exactly one of narrator and graduationAudio is non-null: the narrator for a normal goal, the
    // audio player for a graduation goal. Both are keyed on context and graduationGoal, so
    // switching modes builds the other one.
    val narrator = remember(context, graduationGoal) {
        if (graduationGoal) null else AcademyNewsNarrator(context)
    }
    val graduationAudio = remember(context, graduationGoal) {
        if (graduationGoal) AcademyNewsAudio(context) else null
    }
    // Lets the running loop call the newest onComplete without restarting the effect when the
    // caller passes a new lambda.
    val currentFinished = rememberUpdatedState(onComplete)
    // Releases whichever player exists when the screen leaves composition or when a key change
    // replaces either object.
    DisposableEffect(narrator, graduationAudio) {
        onDispose {
            narrator?.close()
            graduationAudio?.close()
        }
    }
    LaunchedEffect(total, lifecycle, graduationGoal) {
        // The loop runs only while the screen is RESUMED. Leaving that state cancels it, and
        // returning calls playGoalIntro again from its start.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            playGoalIntro(narrator, total, graduationAudio, currentFinished)
        }
    }
    // Draws the paper as a locked preview: the goal row shows every question as pending, with no
    // timer. The goal panel is drawn over it.
    CampusPaperScreen(
        paper = paper,
        lives = lives,
        score = score,
        roundResults = emptyList(),
        goal = total,
        timeLeft = 0,
        compactHud = false,
        showTimer = false,
        locked = true,
        onExit = onExit,
        showGoal = true,
        content = { width ->
            Box(
                modifier = bounds(
                    centerX = width / 2f,
                    centerY = 148f,
                    width = min(440f, width * 0.68f),
                    height = if (graduationGoal) 100f else 70f
                ).background(Color(0xF010376D), RoundedCornerShape(dp(12f)))
                    .border(dp(2f), Color(0xFFE4B76E), RoundedCornerShape(dp(12f))),
                contentAlignment = Alignment.Center
            ) {
                // The panel is centred at y 148 and is min(440, 0.68 of width) wide, e.g. 440 at
                // width 1000 and 408 at width 600. It is 100 tall instead of 70 in graduation mode
                // to fit the second line.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("解答数  $total 道", color = Color(0xFFFFF1CA), fontSize = sp(35f), fontWeight = FontWeight.Bold)
                    if (graduationGoal) {
                        // Only graduation mode adds the all-correct requirement under the count.
                        Text(GraduationRequirement, color = Color(0xFFFFF1CA), fontSize = sp(21f))
                    }
                }
            }
        }
    )
}

// Number of tile rows the HUD needs, kept between one and three.
fun goalHudRows(width: Float, total: Int, scale: Float = 1f): Int {
    // Must use the same track, marker and gap formulas as CampusGoalHud, which calls this for its
    // row count. itemWidth counts the 22-unit slots that fit. At width 1000 and scale 1: track
    // 460, marker min(44, 82.8) = 44, (460 - 44 - 4) / 22 = 18.7, so 18 per row.
    val trackWidth = width * 0.46f
    val markerWidth = min(44f * scale, trackWidth * 0.18f)
    val gap = 4f * scale
    val itemWidth = (trackWidth - markerWidth - gap) / (22f * scale)
    val perRow = itemWidth.toInt().coerceAtLeast(1)
    // Ceiling division, then clamped: 30 questions at 18 per row give 2 rows, and 60 would need 4
    // but are held to 3. Even a total of 0 yields one row.
    return ((total + perRow - 1) / perRow).coerceIn(1, 3)
}

/**
 * Draws a goal marker and one tile per question: a tick for true, a cross for false and a question
 * mark for null, in up to three rows centred at width/2.
 */
@Composable
fun NewsFrame.CampusGoalHud(
    width: Float,
    total: Int,
    results: List<Boolean?>,
    animated: Boolean,
    topY: Float,
    scale: Float = 1f
) {
    // With no questions nothing is drawn, which also keeps perRow below from being zero as a
    // divisor.
    if (total < 1) return
    val trackWidth = width * 0.46f
    val markerWidth = min(44f * scale, trackWidth * 0.18f)
    val gap = 4f * scale
    val itemTrackWidth = trackWidth - markerWidth - gap
    val rowCount = goalHudRows(width, total, scale)
    // Questions are spread evenly over the rows rather than filling the first: 30 over 2 rows
    // gives 15 each. When rows are clamped at 3, perRow can exceed the slots goalHudRows counted,
    // and the second min below shrinks the tiles to fit.
    val perRow = (total + rowCount - 1) / rowCount
    val spacing = min(2f * scale, itemTrackWidth / perRow * 0.15f)
    // Tiles are 21 units on one row and 17 with more rows, and shrink when a row would overflow.
    // Width 1000, total 30: item track 412, spacing min(2, 4.12) = 2, size min(17, 384 / 15 =
    // 25.6) = 17, so hudWidth is 44 + 4 + 255 + 28 = 331 and hudHeight is 36.
    val itemSize = min(
        if (rowCount == 1) 21f * scale else 17f * scale,
        (itemTrackWidth - spacing * (perRow - 1)) / perRow
    )
    val hudWidth = markerWidth + gap + itemSize * perRow + spacing * (perRow - 1)
    val hudHeight = itemSize * rowCount + spacing * (rowCount - 1)
    val tileShape = RoundedCornerShape(dp(3f))
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Answer sounds exist only for the animated HUD and are released when it leaves composition.
    val answerSounds = if (animated) remember(context) { CampusAnswerSounds(context) } else null
    if (answerSounds != null) {
        DisposableEffect(answerSounds) { CampusSoundsDisposable(answerSounds) }
    }
    // For one row, y equals topY; extra rows shift it down by half the added height, e.g. (36 -
    // 17) / 2 = 9.5 for two rows of 17.
    Row(
        modifier = bounds(
            centerX = width / 2f,
            centerY = topY + (hudHeight - itemSize) / 2f,
            width = hudWidth,
            height = hudHeight
        ),
        horizontalArrangement = Arrangement.spacedBy(dp(gap)),
        verticalAlignment = Alignment.Top
    ) {
        // The marker is one tile tall, so with Top alignment it lines up with the first tile row.
        Box(
            modifier = Modifier.size(dp(markerWidth), dp(itemSize))
                .background(Color(0xFF923A38), tileShape)
                .border(dp(1f), Color(0xFFE0A761), tileShape),
            contentAlignment = Alignment.Center
        ) {
            Text("目标", color = Color(0xFFFFF1CA), fontSize = sp(min(13f * scale, itemSize * 0.68f)), lineHeight = sp(min(13f * scale, itemSize * 0.68f)), fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(dp(spacing))) {
            repeat(rowCount) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(dp(spacing)), verticalAlignment = Alignment.Top) {
                    // Each row takes the next perRow indices, and the last stops at total, so it
                    // can be shorter: 31 questions over 2 rows of 16 give 16 tiles, then 15.
                    for (index in row * perRow until minOf((row + 1) * perRow, total)) {
                        // Animated tiles start at 0, hidden and lowered; static tiles start at 1,
                        // in place. Keying on animated resets the value when the mode changes.
                        val appearAnimation = remember(animated) {
                            Animatable(if (animated) 0f else 1f)
                        }
                        if (animated) {
                            // animateGoalTick drives this tile's value only while RESUMED and is
                            // called again when the screen resumes.
                            LaunchedEffect(index, total, lifecycle) {
                                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                                    animateGoalTick(appearAnimation, index, total, answerSounds)
                                }
                            }
                        }
                        // An index past the end of results reads as null, so missing entries show
                        // as pending.
                        val answer = results.getOrNull(index)
                        val frame = when (answer) {
                            true -> Color(0xFF39764A)
                            false -> Color(0xFF9D514D)
                            null -> Color(0xFF7D4E2E)
                        }
                        val fill = when (answer) {
                            true -> Color(0xFFC0E8AC)
                            false -> Color(0xFFFFB7B1)
                            null -> Color(0xFFFAD78D)
                        }
                        val glyphColor = when (answer) {
                            true -> Color(0xFF164D31)
                            false -> Color(0xFF7C2828)
                            null -> Color(0xFF594228)
                        }
                        val glyph = when (answer) {
                            true -> "✓"
                            false -> "×"
                            null -> "?"
                        }
                        val stateLabel = when (answer) {
                            true -> "答对"
                            false -> "答错"
                            null -> "待答"
                        }
                        // The outer background and border form the tile's rim. Padding of a tenth
                        // of the size before the second background insets the answer fill inside
                        // it. clearAndSetSemantics replaces the glyph text with a one-based
                        // question number and its state.
                        Box(
                            modifier = Modifier.size(dp(itemSize))
                                .graphicsLayer {
                                    // Reading the value inside the layer block updates only the
                                    // layer on each frame, without recomposing the tile. Any value
                                    // above 0 shows the tile fully; at exactly 0 it is invisible.
                                    val animationValue = appearAnimation.value
                                    alpha = if (animated) {
                                        if (animationValue > 0f) 1f else 0f
                                    } else {
                                        1f
                                    }
                                    // Qualified to use the frame's dp inside the layer scope.
                                    // Tiles start this far below their place and rise as the value
                                    // reaches 1: size 17 at scale 1 gives min(41, 30.25) = 30.25.
                                    val travel = this@CampusGoalHud.dp(min(41f * scale, itemSize * 1.25f + scale * 9f))
                                    translationY = (1f - animationValue) * travel.toPx()
                                    // Size grows from 87 percent at value 0 to full size at 1.
                                    val growth = 0.87f + animationValue * 0.13f
                                    scaleX = growth
                                    scaleY = growth
                                }
                                .background(Color(0xFFC18B43), tileShape)
                                .border(dp(1f), frame, tileShape)
                                .padding(dp(itemSize * 0.1f))
                                .background(fill, tileShape)
                                .clearAndSetSemantics {
                                    contentDescription = "第 ${index + 1} 题，$stateLabel"
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Line height equal to the font size keeps the single glyph's line
                            // from adding height inside the small tile.
                            val glyphSize = sp(itemSize * 0.69f)
                            Text(
                                glyph,
                                color = glyphColor,
                                fontSize = glyphSize,
                                lineHeight = glyphSize,
                                maxLines = 1,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
