/*
 * Renders one timed quiz question on a paper style picked from its type, and drives the question's
 * flow. First a spoken number cue plays, with the prompt typed out on the Blue board. Then a
 * countdown submits an empty answer when time runs out, and feedback (sound, shake and stamp)
 * plays before onNext is called. CampusQuestionView owns the state and effects and hands layout to
 * the private helpers; blueChoiceBounds feeds both the Blue options and the feedback stamp, so
 * they agree on positions. The caller closes the loop: onAnswer goes out, and busy, feedback and
 * error come back to pause the timer, show the stamp or offer a retry.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.strings
import com.vellerio.wordbuddy.ui.academy.media.AcademyQuestionImage
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * questionType defaults to the question's own type, and overriding it changes both the paper style
 * and the fallback prompt. sharedDeadline is compared with SystemClock.elapsedRealtime, and 0
 * means the question runs on its own local timer.
 */
@Composable
fun CampusQuestionView(
    question: AcademyQuestion,
    stage: String,
    number: Int,
    total: Int,
    level: Int,
    score: Int,
    results: List<Boolean>,
    inputMode: String?,
    hurry: Boolean,
    busy: Boolean,
    feedback: Boolean?,
    error: String?,
    onAnswer: (List<String>?) -> Unit,
    onNext: () -> Unit,
    onExit: () -> Unit,
    questionType: String = question.type,
    sharedDeadline: Long = 0L,
    extraChoices: Boolean = false,
) {
    // The application context keeps the narrator and the sound player from holding the Activity,
    // and both are rebuilt only if that context changes.
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    val sounds = remember(context) { CampusAnswerSounds(context) }
    // Stopping speech and releasing sounds here keeps a pending cue from being heard after the
    // view leaves composition.
    DisposableEffect(narrator, sounds) {
        onDispose {
            narrator.stop()
            sounds.close()
        }
    }
    val paper = CampusPaper.forKind(questionType)
    // A shared deadline fixes the limit at 28 s, which matches the 56 tiles at 500 ms each that
    // DrawBlueBoard darkens in the exam ring.
    val timeLimit = if (sharedDeadline == 0L) question.timeLimit else 28
    // numeric turns on the tick sound and makes a non-exam Blue board taller; any limit above 10 s
    // sets it even without digits input.
    val numeric = inputMode == "digits" || timeLimit > 10
    val diagram = if (paper == CampusPaper.Exam) GraduationDiagram.forQuestion(question) else null
    // Exam papers show the picture only when no diagram was built and the question requires the
    // graduation image; other papers show any non-blank picture.
    val showImage =
        !question.picture.isNullOrBlank() &&
            (paper != CampusPaper.Exam || diagram == null && question.hasRequiredGraduationImage())
    // With no image to load the view is ready at once; otherwise the image callback sets this, and
    // the timer and the choices wait for it.
    var imageReady by remember { mutableStateOf(!showImage) }
    // Saved so a recreated screen does not replay the cue; exam questions start prepared and skip
    // the cue entirely.
    var prepared by rememberSaveable { mutableStateOf(sharedDeadline > 0L) }
    // Not saved, but seeded from the saved prepared flag, so after recreation the cue stays hidden
    // once preparation has finished.
    var showCue by remember { mutableStateOf(!prepared) }
    var shown by rememberSaveable { mutableIntStateOf(0) }
    // Milliseconds left, saved so the countdown resumes after recreation instead of restarting;
    // seconds is not saved and is corrected on the next tick.
    var remaining by rememberSaveable { mutableLongStateOf(timeLimit * 1000L) }
    var seconds by remember { mutableIntStateOf(timeLimit) }
    // Index of the last submitted choice, used only to place the stamp on a Blue board; -1 centers
    // the stamp.
    var picked by rememberSaveable { mutableIntStateOf(-1) }
    val boardShake = remember { Animatable(0f) }
    // The effects below run for seconds, so they read these holders to reach the latest callbacks
    // instead of the ones captured at launch.
    val latestAnswer by rememberUpdatedState(onAnswer)
    val latestNext by rememberUpdatedState(onNext)
    val exam = sharedDeadline > 0L
    // Questions without a prompt fall back to a text matching their type.
    val ask =
        if (question.prompt.isBlank()) {
            when (questionType) {
                "heuristic" -> "请选出正确答案"
                "drawGuess" -> "画的是什么？"
                "pictureGuess" -> "这是什么？"
                else -> questionType.getQuestionTypeLabel()
            }
        } else {
            question.prompt
        }

    LaunchedEffect(question.id) {
        if (prepared) return@LaunchedEffect
        // If the screen leaves RESUMED before prepared is set, the cue plays again on return.
        // Typing continues from the saved count. Once prepared, a return replays nothing.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (prepared) return@repeatOnLifecycle
            showCue = true
            narrator.speak(if (number == total) "最后一题" else "问题$number")
            delay(1200L)
            showCue = false
            // Only the Blue paper types its prompt, at 45 ms per character after the 1.2 s cue, so
            // a 20-character prompt needs 0.9 s more; other papers become prepared right after the
            // cue.
            if (paper == CampusPaper.Blue) {
                while (shown < ask.length) {
                    shown += 1
                    delay(45L)
                }
            }
            prepared = true
        }
    }

    // Keyed on every gate, so the loop restarts whenever one changes. It returns early while the
    // question is unprepared, the image is loading, an answer is in flight, feedback is shown or
    // an error is up.
    LaunchedEffect(prepared, imageReady, busy, feedback, error) {
        if (!prepared || !imageReady || busy || feedback != null || error != null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // last is reset whenever the RESUMED block restarts, so the local timer does not
            // charge time spent paused. With a shared deadline the remaining time comes straight
            // from the deadline, so pauses do count.
            var last = SystemClock.elapsedRealtime()
            while (remaining > 0L) {
                // Polls ten times a second in hurry mode and four times otherwise; the real
                // elapsed time is measured, so the poll rate does not change the countdown speed.
                delay(if (hurry) 100L else 250L)
                val now = SystemClock.elapsedRealtime()
                remaining =
                    if (sharedDeadline > 0L) {
                        (sharedDeadline - now).coerceAtLeast(0L)
                    } else {
                        (remaining - (now - last)).coerceAtLeast(0L)
                    }
                last = now
                // Rounds up to whole seconds: 2001 ms shows 3, 2000 ms shows 2, 1 ms shows 1, and
                // only 0 shows 0.
                val left = ((remaining + 999L) / 1000L).toInt()
                if (left != seconds) {
                    seconds = left
                    // A tick sounds only when the displayed second changes, not on every poll.
                    if (numeric) sounds.countdown(left, numeric, hurry)
                }
            }
            // Time ran out, so an empty list is submitted as the answer; if remaining is already 0
            // when the gates open, this runs at once without a tick.
            latestAnswer(emptyList())
        }
    }

    // Plays the right or wrong sound, and on a wrong Blue answer snaps the board 12 dp aside and
    // springs it back. coroutineScope waits for both the shake and the pause (1.5 s in exams, 1.1
    // s otherwise) before onNext runs.
    LaunchedEffect(feedback) {
        val ok = feedback ?: return@LaunchedEffect
        sounds.play(ok)
        coroutineScope {
            if (!ok && paper == CampusPaper.Blue) {
                launch {
                    boardShake.snapTo(12f)
                    boardShake.animateTo(0f, spring(dampingRatio = Spring.DampingRatioHighBouncy))
                }
            }
            delay(if (exam) 1500L else 1100L)
        }
        latestNext()
    }

    // Choices take input only when the question is prepared, the image has loaded, time is left,
    // no feedback is shown and no request is in flight.
    val answerable = prepared && imageReady && remaining > 0L && feedback == null && !busy
    val choose: (List<String>?, Int) -> Unit = { answer, index ->
        // Answers given after the shared deadline don't mark a choice.
        picked = if (exam && SystemClock.elapsedRealtime() >= sharedDeadline) -1 else index
        onAnswer(answer)
    }

    // The trailing lambda receives the frame width; x positions and widths below are fractions of
    // it, while y positions and heights are fixed numbers.
    CampusPaperScreen(
        paper,
        level,
        score,
        results,
        total,
        seconds,
        numeric,
        prepared && imageReady,
        sharedDeadline > 0L,
        onExit,
    ) { width ->
        when (paper) {
            // Board, prompt and choices share one box, so the shake moves them together while the
            // two players stay still.
            CampusPaper.Blue -> {
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationX = dp(boardShake.value).toPx() },
                ) {
                    DrawBlueBoard(width, exam, numeric, remaining)
                    if (!showCue) {
                        // While typing, only the first shown characters appear; once prepared, the
                        // full prompt shows even if typing was cut short.
                        BluePrompt(width, if (prepared) ask else ask.take(shown), question.answerIndices.size > 1)
                        if (prepared) {
                            PaperChoices(width, paper, question, stage, extraChoices, answerable, choose)
                        }
                    }
                }
                CampusPlayer(width * 0.09f, 269f, true)
                CampusPlayer(width * 0.91f, 269f, false)
            }
            CampusPaper.Clues -> {
                CampusPlayer(0.12f * width, 331f, true, 1.24f)
                CampusPlayer(width * 0.88f, 331f, false, 1.24f)
                val center = width / 2f
                // Draws 18 parallel 45-degree stripes in alternating colours, each 2.5% of the
                // canvas height thick and 2.5 thicknesses apart. They start nine spacings left of
                // a quarter of the width and run from 11 thicknesses down to the bottom edge.
                Canvas(bounds(center, 248f, 0.84f * width, 255f)) {
                    val stroke = size.height * 0.025f
                    for (i in 0 until 18) {
                        val x = (i - 9) * stroke * 2.5f + size.width * 0.25f
                        drawLine(
                            if (i % 2 == 0) Color(0xFFF4D412) else Color(0xFF191715),
                            Offset(x, 11f * stroke),
                            Offset(x + size.height, size.height),
                            stroke,
                        )
                    }
                }
                Box(
                    bounds(center, 312f, 0.42f * width, 119f)
                        .background(Color(0xFF2E6BE0))
                        .border(dp(5f), Color(0xFFF2D41F)),
                )
                // Keywords come from the question body's JSON array under "keywords".
                val keywords = question.body.optJSONArray("keywords").strings()
                Box(
                    bounds(center, 226f, 0.92f * width, 33f)
                        .background(Color(0xFF196B2E))
                        .border(dp(2f), Color.White)
                        .padding(horizontal = dp(6f)),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (prepared) {
                        val line = keywords.joinToString("     ·     ")
                        // The joined line is repeated after a gap, so a second copy follows the
                        // first through the endless marquee.
                        Text(
                            text = line + "           " + line,
                            modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE, velocity = dp(72f)),
                            color = Color.White,
                            fontSize = sp(25f),
                            maxLines = 1,
                        )
                    }
                }
                if (prepared) {
                    PaperChoices(width, paper, question, stage, extraChoices, answerable, choose)
                }
            }
            CampusPaper.Picture, CampusPaper.Exam -> {
                val isExam = paper == CampusPaper.Exam
                CampusPlayer(0.11f * width, 238f, true, 1.18f)
                CampusPlayer(width * 0.89f, 238f, false, 1.18f)
                // The exam sheet is 69% of the width but shrinks on narrow frames: width 800 gives
                // min(552, 562) = 552, and width 300 gives min(207, 162) = 162.
                val sheetWidth = if (isExam) min(0.69f * width, 0.8f * width - 78f) else 0.46f * width
                val center = width / 2f
                Box(
                    bounds(center, if (isExam) 202.5f else 177f, sheetWidth, if (isExam) 325f else 275f)
                        .background(Color(if (isExam) 0xFFE6D6B3 else 0xFFE6E6E1))
                        .border(dp(5f), if (isExam) PaperInk else Color(0xFF757575)),
                )
                // In compact mode the exam text starts at y 208, below the picture area centred at
                // 145, and gets a height of 60 with a smaller font; otherwise it starts at 101
                // with a height of 167.
                val compact = isExam && (showImage || diagram != null)
                if (isExam) {
                    Box(bounds(center, 66f, 0.9f * sheetWidth, 35f), contentAlignment = Alignment.Center) {
                        Text(
                            text = "大学毕业考试",
                            color = PaperInk,
                            fontSize = sp(24f),
                            fontWeight = FontWeight.Black,
                        )
                    }
                    // Exam text, diagram and picture stay hidden during the cue. On the Picture
                    // paper the image shows during the cue too, so imageReady can be set before
                    // prepared.
                    if (!showCue) {
                        val top = if (compact) 208f else 101f
                        val height = 268f - top
                        Box(
                            bounds(center, top + height / 2f, sheetWidth * 0.88f, height),
                            contentAlignment = if (compact) Alignment.TopStart else Alignment.CenterStart,
                        ) {
                            Text(
                                text = ask,
                                modifier = Modifier.verticalScroll(rememberScrollState()),
                                color = PaperInk,
                                fontSize = sp(if (compact) 19f else 24f),
                                lineHeight = sp(if (compact) 24f else 32f),
                            )
                        }
                    }
                    if (diagram != null && !showCue) {
                        GraduationQuestionDiagram(diagram, bounds(center, 145f, 0.74f * sheetWidth, 104f))
                    }
                }
                // On the Picture paper this box is composed even during the cue, so the image
                // starts loading early.
                if (showImage && (!isExam || !showCue)) {
                    Box(
                        bounds(
                            center,
                            if (isExam) 145f else 111f,
                            if (isExam) 0.76f * sheetWidth else min(0.78f * sheetWidth, 170f),
                            if (isExam) 104f else 108f,
                        )
                            .border(dp(3f), if (isExam) PaperInk else Color(0xFF747474))
                            .padding(dp(4f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        AcademyQuestionImage(
                            question,
                            false,
                            {},
                            { imageReady = it },
                            if (!isExam && feedback == null) (timeLimit - seconds) * 0.6f / timeLimit else 1f,
                            Modifier.fillMaxSize(),
                            true,
                            !isExam,
                            questionType == "drawGuess",
                        )
                    }
                }
                if (prepared) {
                    PaperChoices(width, paper, question, stage, extraChoices, answerable, choose)
                }
            }
            CampusPaper.Touch, CampusPaper.Objects -> {
                // Touch and Objects papers lay out their own input; their answers are wrapped in a
                // one-item list with index -1, so the stamp stays centred.
                TouchPaper(
                    width,
                    paper,
                    question,
                    questionType,
                    ask,
                    prepared,
                    answerable,
                    { imageReady = it },
                    { choose(listOf(it), -1) },
                )
            }
        }
        if (showCue) {
            Box(bounds(width / 2f, 139f, 0.64f * width, 68f), contentAlignment = Alignment.Center) {
                CampusLabel(if (number == total) "最后一题" else "问题$number", 39f, CampusGold)
            }
        }
        if (feedback != null) {
            // On a Blue board with a valid pick, the stamp sits right of the choice's centre by
            // 16% of its width, capped at 40; a 200-wide choice shifts 32. Any other case uses the
            // frame centre at y 215.
            val count = campusChoiceCount(question, stage, extraChoices)
            var stampBounds: ChoiceBounds? = null
            if (paper == CampusPaper.Blue && picked >= 0 && picked < count) {
                stampBounds = blueChoiceBounds(width, count, picked)
            }
            CampusAnswerStamp(
                if (stampBounds != null) stampBounds.x + min(40f, stampBounds.width * 0.16f) else width / 2f,
                if (stampBounds != null) stampBounds.y else 215f,
                feedback,
                exam,
            )
        }
        if (error != null) {
            Box(
                bounds(width / 2f, 200f, 0.65f * width, 130f).background(Color(0xEE142742)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = error, color = Color.White, fontSize = sp(18f))
                    // Retry resubmits with a null answer and index -1, and is disabled while a
                    // request is in flight.
                    CampusButton("重新提交", { choose(null, -1) }, enabled = !busy)
                }
            }
        }
    }
}

@Composable
private fun NewsFrame.DrawBlueBoard(width: Float, exam: Boolean, numeric: Boolean, remaining: Long) {
    val frameColor = Color(0xFFB8BDC7)
    // The exam board starts lower to leave room for the tile ring, and a numeric non-exam board
    // reaches 355 instead of 324.
    val top = if (exam) 67f else 56f
    val bottom = if (!exam && numeric) 355f else 324f
    val height = bottom - top
    val centerY = (top + bottom) / 2f
    val boardWidth = 0.74f * width + 14f
    val centerX = width / 2f
    Canvas(bounds(centerX, centerY, boardWidth, height)) {
        drawRect(frameColor)
        // The frame thickness is 2.7% of the board height; the blue face is inset by it, and the
        // grid lines are a fifth of it thick, at each quarter across and down.
        val edge = size.height * 0.027f
        drawRect(
            Color(0xFF1E61C7),
            Offset(edge, edge),
            Size(size.width - 2f * edge, size.height - 2f * edge),
        )
        for (i in 1 until 4) {
            val x = size.width * i / 4f
            val y = size.height * i / 4f
            val lineWidth = 0.2f * edge
            drawLine(Color(0xFF164F9D), Offset(x, edge), Offset(x, size.height - edge), lineWidth)
            drawLine(Color(0xFF164F9D), Offset(edge, y), Offset(size.width - edge, y), lineWidth)
        }
    }
    if (exam) {
        // Ring of 56 tiles around the board; one tile darkens every 500 ms of the 28 s exam time.
        Canvas(bounds(centerX, centerY, boardWidth + 28f, height + 27f)) {
            // The canvas height is treated as 285 units, so tile thickness, corner radius and
            // track stroke scale together.
            val unit = size.height / 285f
            val thick = 13f * unit
            val radius = 24f * unit
            val halfW = size.width / 2f - thick
            val halfH = size.height / 2f - thick
            // Each quarter of the ring runs from the middle of a horizontal edge, along the
            // straight part and round a corner arc of length π/2 × radius, to the middle of a
            // vertical edge. quarter is that length, and step splits it into 14 tiles.
            val straightX = halfW - radius
            val straightY = halfH - radius
            val cornerEnd = straightX + 1.5707964f * radius
            val quarter = cornerEnd + straightY
            val step = quarter / 14f
            // Number of darkened tiles; for example, 21000 ms left gives 7000 / 500 = 14. Anything
            // above 28 s clamps to 0, and 0 ms darkens all 56.
            val lit = ((28000L - remaining).coerceAtLeast(0L) / 500L).toInt()
            drawRoundRect(
                color = Color(0xFF693B15),
                topLeft = Offset(thick, thick),
                size = Size(halfW * 2f, halfH * 2f),
                cornerRadius = CornerRadius(radius),
                style = Stroke(thick + 4f * unit),
            )
            for (i in 0 until 56) {
                // Side 0 maps to the upper right, side 1 to the lower right walked backward, side
                // 2 to the lower left and side 3 to the upper left walked backward. Tile indices
                // therefore run clockwise from the top centre, and the signs mirror the one
                // computed quarter into place.
                val side = i / 14
                val distance = if (side % 2 == 0) i % 14 * step else quarter - i % 14 * step
                val signX = if (side < 2) 1f else -1f
                val signY = if (side != 0 && side != 3) 1f else -1f
                val (point, normal) =
                    when {
                        distance <= straightX -> Offset(distance, halfH) to Offset(0f, 1f)
                        // Across the arc the angle falls from 90° to 0°, placing the point on the
                        // circle around the corner centre; the same direction doubles as the
                        // outward normal.
                        distance <= cornerEnd -> {
                            val angle = (PI / 2 - (distance - straightX) / radius).toFloat()
                            val direction = Offset(cos(angle), sin(angle))
                            (Offset(straightX, straightY) + direction * radius) to direction
                        }
                        else -> Offset(halfW, quarter - distance) to Offset(1f, 0f)
                    }
                val anchor = center + Offset(point.x * signX, point.y * signY)
                // Converts the mirrored normal to degrees (57.295776 per radian) and adds 90 so
                // each tile's long side follows the ring.
                val rotation = atan2(signY * normal.y, signX * normal.x) * 57.295776f + 90f
                // Tiles are 82% of a step wide, which leaves gaps between neighbours.
                val tileSize = Size(0.82f * step, thick)
                val tileTopLeft = anchor - Offset(tileSize.width / 2f, tileSize.height / 2f)
                rotate(rotation, anchor) {
                    drawRect(
                        if (i < lit) Color(0xFF17223B) else Color(0xFFFFF2C8),
                        tileTopLeft,
                        tileSize,
                    )
                    drawRect(Color(0xFFFFCA51), tileTopLeft, tileSize, style = Stroke(unit * 1.8f))
                }
            }
        }
    }
}

@Composable
private fun NewsFrame.BluePrompt(width: Float, text: String, multiple: Boolean) {
    // The prompt box scrolls when text overflows, and multi-answer questions use a smaller font to
    // fit.
    Box(bounds(width / 2f, 123f, 0.625f * width, 94f).verticalScroll(rememberScrollState())) {
        Text(
            text = text,
            color = Color.White,
            fontSize = sp(if (multiple) 18f else 23f),
            fontWeight = FontWeight.SemiBold,
            lineHeight = sp(if (multiple) 20f else 26f),
        )
    }
}

/**
 * Lays out the choices for the Blue, Clues, Picture and Exam papers. A single-answer tap submits
 * at once; multi-answer questions collect picks and add a submit button.
 */
@Composable
private fun NewsFrame.PaperChoices(
    width: Float,
    paper: CampusPaper,
    question: AcademyQuestion,
    stage: String,
    extraChoices: Boolean,
    enabled: Boolean,
    onChoose: (List<String>?, Int) -> Unit,
) {
    val multiple = question.answerIndices.size > 1
    val count = campusChoiceCount(question, stage, extraChoices)
    // Shows the first count choices, and if the answer at answerIndex lies beyond them it
    // overwrites a random slot. Saving the list under the question id and count keeps that slot
    // stable across recomposition and recreation.
    val choices = rememberSaveable(question.id, count) {
        ArrayList(question.choices.take(count)).also { list ->
            // Keep the right answer among the shown choices.
            if (question.answerIndex >= count) {
                list[list.indices.random()] = question.choices[question.answerIndex]
            }
        }
    }
    // Multi-answer picks, held as choice texts rather than indices.
    var chosen by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    val grid = count >= 4
    choices.forEachIndexed { index, choice ->
        val (x, y, w, h) =
            when (paper) {
                CampusPaper.Blue -> blueChoiceBounds(width, count, index)
                CampusPaper.Clues ->
                    ChoiceBounds(0.51f * width, (index - (count - 1) * 0.5f) * 27f + 313f, 0.36f * width, 27f)
                CampusPaper.Picture ->
                    if (grid) {
                        ChoiceBounds(
                            (if (index % 2 == 0) 0.4f else 0.6f) * width,
                            index / 2 * 38f + 241f,
                            0.185f * width,
                            36f,
                        )
                    } else {
                        ChoiceBounds(0.53f * width, index * 38f + 196f, 0.34f * width, 36f)
                    }
                // Exam choices use two columns at 35% and 65%, with rows 43 apart from y 310, so
                // index 3 lands at 65% and y 353.
                CampusPaper.Exam ->
                    ChoiceBounds(
                        (if (index % 2 == 0) 0.35f else 0.65f) * width,
                        index / 2 * 43f + 310f,
                        0.25f * width,
                        42f,
                    )
                else -> ChoiceBounds(width * (if (index == 0) 0.44f else 0.66f), 282f, width * 0.19f, 36f)
            }
        val paperStyle = paper == CampusPaper.Exam || paper == CampusPaper.Picture
        val isChosen = chosen.contains(choice)
        val textColor = if (paperStyle) PaperInk else Color.White
        val accent = if (paper == CampusPaper.Blue) Color(0xFFA4E1FF) else Color(0xFFEEBC18)
        val fontSize = if (grid) 16f else if (paper == CampusPaper.Exam) 20f else 21f
        val fill =
            when {
                isChosen -> Color(0xFF288779)
                paper == CampusPaper.Blue && grid -> Color(0xFF194A90)
                paper == CampusPaper.Exam -> Color(0xFFE6D6B3)
                else -> null
            }
        CampusPaperOption(index, choice, bounds(x, y, w, h), textColor, accent, fontSize, enabled, isChosen, fill) {
            // A multi-answer tap toggles the choice, and a new pick is ignored once as many
            // choices as there are answers are selected.
            if (!multiple) {
                onChoose(listOf(choice), index)
            } else if (isChosen) {
                chosen = ArrayList(chosen - choice)
            } else if (chosen.size < question.answerIndices.size) {
                chosen = ArrayList(chosen + choice)
            }
        }
    }
    if (multiple) {
        // The submit button is enabled only when exactly the required number is chosen and input
        // is allowed, and it submits with index -1.
        val ready = chosen.size == question.answerIndices.size
        val label =
            if (ready) {
                "提交答案 · 已选 ${chosen.size} 项"
            } else {
                "请选择 ${question.answerIndices.size} 项 · 已选 ${chosen.size} 项"
            }
        // On Blue the button sits 27 below the last choice's bottom edge; with three choices the
        // last is centred at 270 and is 46 high, so the button lands at 320.
        val buttonY =
            if (paper == CampusPaper.Blue) {
                val last = blueChoiceBounds(width, count, count - 1)
                last.y + last.height / 2f + 27f
            } else {
                348f
            }
        Box(bounds(width / 2f, buttonY, min(234f, 0.55f * width), 33f), contentAlignment = Alignment.Center) {
            CampusPaperOption(
                -1,
                label,
                Modifier.fillMaxSize(),
                Color.White,
                Color(0xFFA4E1FF),
                15f,
                enabled && ready,
                false,
                Color(0xFF194A90),
            ) {
                onChoose(chosen, -1)
            }
        }
    }
}

/**
 * Shared by PaperChoices and the feedback stamp, so a stamp lands on the same spot as the option
 * it marks.
 */
private fun blueChoiceBounds(width: Float, count: Int, index: Int): ChoiceBounds {
    if (count >= 4) {
        val column = if (index % 2 == 0) 0.333f else 0.667f
        // Rows are ceil(count / 2) by integer division, and 114 units are shared among them,
        // capped at 56: 4 choices give min(56, 57) = 56, and 6 give 38. Items are 9 shorter than a
        // row to leave a gap.
        val rowHeight = min(56f, 114f / ((count + 1) / 2))
        // For example, with 4 choices index 3 sits in row 1 at 56 × 1.5 + 170 = 254, in the 66.7%
        // column.
        return ChoiceBounds(column * width, rowHeight * (index / 2 + 0.5f) + 170f, width * 0.312f, rowHeight - 9f)
    }
    // With fewer than four choices they stack in one column centred at y 223, 47 apart, 61% of the
    // width capped at 480; a single choice sits at 223.
    return ChoiceBounds(
        0.53f * width,
        (index - (count - 1) * 0.5f) * 47f + 223f,
        min(480f, width * 0.61f),
        46f,
    )
}
