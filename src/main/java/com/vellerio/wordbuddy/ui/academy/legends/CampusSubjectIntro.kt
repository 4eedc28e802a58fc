/*
 * Builds the intro screen shown before a campus-legends round, plus two helpers that size and name
 * choice questions. campusChoiceCount decides how many options a question shows, and
 * campusFormatTitle turns that count into a heading. CampusSubjectIntro draws a signboard showing
 * the format, stage and subject, with pupil and teacher images. A pointer drawn over the teacher
 * knocks three times in step with a sound, and then onComplete fires. The pointer's progress lives
 * in one Animatable, written by the effect and read by drawIntroPointer.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame

import kotlinx.coroutines.delay

/**
 * Multi-answer questions show every choice. Otherwise the count comes from the type, then from the
 * stage, and is capped by the real number of choices. For example, an unlisted type at stage "小学"
 * with configuredChoice false gives 2; if the question has only one choice, the cap lowers that to
 * 1.
 */
fun campusChoiceCount(question: AcademyQuestion, stage: String, configuredChoice: Boolean): Int {
    if (question.answerIndices.size > 1) return question.choices.size
    return when (question.type) {
        "trueFalse" -> 2
        "drawGuess", "pictureGuess", "heuristic" -> 4
        "graduation" -> 2
        else -> when (stage) {
            "小学" -> if (configuredChoice) 3 else 2
            "初中" -> 3
            else -> 4
        }
    }.coerceAtMost(question.choices.size)
}

/**
 * Titles for counts outside 2 to 4, such as the capped value 1, fall back to "选择题". A question
 * with 5 choices and 2 answers is titled "5 选 2".
 */
fun campusFormatTitle(question: AcademyQuestion, stage: String, kind: String, configuredChoice: Boolean): String {
    if (kind != "choice") return kind.getQuestionTypeLabel()
    return when {
        question.answerIndices.size > 1 -> "${question.choices.size} 选 ${question.answerIndices.size}"
        campusChoiceCount(question, stage, configuredChoice) == 2 -> "二选一"
        campusChoiceCount(question, stage, configuredChoice) == 3 -> "三选一"
        campusChoiceCount(question, stage, configuredChoice) == 4 -> "四选一"
        else -> "选择题"
    }
}

@Composable
fun CampusSubjectIntro(
    art: CampusArt,
    stage: String,
    subject: String,
    format: String,
    onExit: () -> Unit,
    onComplete: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val pointer = remember { Animatable(0f) }

    // Keyed on subject and format, so changing either restarts the knock sequence.
    // repeatOnLifecycle cancels the block when the screen leaves RESUMED and reruns it from the
    // start on return. A cancelled run never reaches onComplete.
    LaunchedEffect(subject, format) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // MediaPlayer.create returns null if the sound cannot be loaded; the safe calls then let
        // the animation run silently.
        val player = MediaPlayer.create(context, R.raw.academy_campus_knock)
        try {
            pointer.snapTo(0f)
            // Three knocks: the pointer swings in, the knock sound plays, then it swings back.
            repeat(3) {
                pointer.animateTo(1f, tween(50, easing = LinearEasing))
                player?.seekTo(0)
                player?.start()
                delay(80)
                pointer.animateTo(0f, tween(80, easing = LinearEasing))
                // One knock takes about 50 + 80 + 80 + 673 = 883 ms, so three knocks plus the
                // trailing 190 ms pause come to roughly 2.8 s.
                delay(673)
            }
            delay(190)
        } finally {
            // Runs on cancellation as well, so a paused screen does not keep the player.
            player?.release()
        }
        onComplete()
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF1F61B8))) {
        Box(Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.displayCutout)
        ) {
            CampusFrame { width ->
                val centerX = width / 2f
                val boardW = 0.9f * width
                Box(bounds(centerX, 195f, boardW, 326f).background(Color(0xFFC8C8C8)).border(dp(5f), Color(0xFF6B6B6B)))
                Box(bounds(centerX, 195f, boardW - 18f, 308f).background(Color(0xFFF2D52E)).border(dp(3f), Color(0xFF8C8C8C)))
                val signW = 0.56f * width
                Box(
                    bounds(centerX, 97f, signW, 50f).background(Color(0xFFB76220)).border(dp(2f), Color(0xFF73380F)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("校园传奇", color = Color(0xFFFFEA8B), fontSize = sp(26f), fontWeight = FontWeight.Bold)
                }
                Box(
                    bounds(centerX, 182f, signW, 109f).background(Color(0xFF2966C7)),
                    contentAlignment = Alignment.Center,
                ) {
                    this@CampusFrame.CampusLabel(format, 52f, Color(0xFFFFF0AF))
                }
                // Two striped side panels, placed symmetrically at 15.8% and 84.2% of the width.
                for (x in listOf(0.158f, 0.842f)) {
                    Canvas(bounds(x * width, 206f, 0.15f * width, 130f)) {
                        for (i in 0 until 9) {
                            // Nine stripes, spaced a ninth of the height apart, starting at the
                            // top edge.
                            val y = size.height * i / 9f
                            drawLine(Color(0xFFDAAE13), Offset(0f, y), Offset(size.width, y), size.height * 0.043f)
                        }
                    }
                }
                Box(bounds(centerX, 287f, boardW - 36f, 43f).background(Color(0xFFF3CC34)).border(dp(2f), Color(0xFFC2971F)))
                Image(art.image("intro_pupil"), null, bounds(0.284f * width, 215f, 86f, 110f), contentScale = ContentScale.FillBounds)
                val teacherX = 0.716f * width
                Image(art.image("intro_teacher"), "老师", bounds(teacherX, 215f, 86f, 110f), contentScale = ContentScale.FillBounds)
                // Reads pointer.value during composition, so each animation frame recomposes and
                // redraws the pointer.
                IntroPointer(this, width, teacherX, pointer.value)
                CampusLabelAt(this, stage, width * 0.19f, 367f, width * 0.31f, 26f)
                CampusLabelAt(this, subject, width * 0.81f, 367f, width * 0.32f, 26f)
            }
        }
        CampusMenu(
            modifier = Modifier.align(Alignment.TopEnd),
            onExit = onExit,
        )
    }
}

@Composable
private fun CampusLabelAt(frame: NewsFrame, text: String, x: Float, y: Float, width: Float, size: Float) {
    Box(frame.bounds(x, y, width, 35f), contentAlignment = Alignment.Center) {
        frame.CampusLabel(text, size, Color(0xFFD1C5FF))
    }
}

@Composable
private fun IntroPointer(frame: NewsFrame, width: Float, x: Float, p: Float) {
    // The canvas spans the full frame width and is 133 frame units tall, which drawIntroPointer
    // uses to derive its scale.
    Canvas(frame.bounds(width / 2f, 188f, width, 133f)) { drawIntroPointer(x, p) }
}

private fun DrawScope.drawIntroPointer(x: Float, p: Float) {
    // Turns frame units into pixels, assuming horizontal and vertical units scale alike, since x
    // is also multiplied by it.
    val scale = size.height / 133f
    // p = 0 puts the tip at (x - 34, 88.5) and p = 1 at (x - 42, 112.5), so the pointer moves left
    // and down as it knocks.
    val tip = Offset((x - 34f - p * 8f) * scale, (24f * p + 88.5f) * scale)
    // The angle goes from 33.2° at rest to -8.6° at full knock, rotating about the tip.
    val angle = 33.2f - 41.8f * p
    val nativeCanvas = drawContext.canvas
    val nativeSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.rotate(angle, tip)
        drawLine(Color(0xFFF2EBD1), tip - Offset(45f * scale, 0f), tip + Offset(9f * scale, 0f), 3f * scale, StrokeCap.Round)
        drawCircle(Color(0xFFFFDBB8), 7f * scale, tip + Offset(8f * scale, 8f * scale))
    } finally {
        // Restoring inside finally keeps the rotation from leaking into later drawing if a draw
        // call throws.
        nativeCanvas.restore()
        drawContext.size = nativeSize
    }
}
