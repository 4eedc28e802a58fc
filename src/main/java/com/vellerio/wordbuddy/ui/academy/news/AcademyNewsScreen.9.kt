package com.vellerio.wordbuddy.ui.academy.news

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay

@Composable
private fun NewsResult(
    answers: List<NewsAnswer>,
    score: Int,
    audio: AcademyNewsAudio,
    onDone: () -> Unit,
) {
    var clearing by remember { mutableStateOf(true) }
    var heldScore by remember { mutableIntStateOf(score) }
    val correctCount = answers.count { it.correct }
    // Counts above 3 map to 100 and negative counts to 18, so the index is always 0 to 3.
    val bonus = listOf(18, 33, 76, 100)[correctCount.coerceIn(0, 3)]
    val message = when (correctCount) {
        2 -> "消息掌握得不错。"
        3 -> "极了！你懂得很多。"
        else -> "平时要看看报纸。"
    }
    LaunchedEffect(Unit) {
        delay(150)
        audio.clear()
        val start = SystemClock.elapsedRealtime()
        // Count the held score down to zero over 1.92 s
        do {
            // Progress comes from elapsed wall time rather than a frame count, so slow frames skip
            // steps without stretching the 1.92 s; at 960 ms the progress is 0.5 and a score of
            // 200 shows 100.
            val progress = ((SystemClock.elapsedRealtime() - start) / 1920f).coerceIn(0f, 1f)
            // The value is truncated, and the last pass runs at progress 1, so the count-down
            // always ends on 0.
            heldScore = (score * (1f - progress)).toInt()
            delay(16)
        } while (progress < 1f)
        delay(450)
        clearing = false
    }

    if (clearing) {
        NewsStage {
            QuizHosts(this, null, true)
            SceneLabel(this, "CLEAR", 512f, 155f, 500f, 125f, 108f, newsGold, false)
            SceneLabel(this, heldScore.toString(), 512f, 285f, 500f, 115f, 95f, Color(0xFFF879B4), false)
        }
    } else {
        NewsSignOff(audio, onDone) { show ->
            Column(
                bounds(512f, 512f, 518f, 248f).background(Color(0xFF9E615C)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The panel and its colour still show while the text is hidden.
                if (show) {
                    Text("〈 文艺知识度 〉", color = Color.White, fontSize = sp(39f))
                    Text(
                        text = bonus.toString(),
                        color = newsGold,
                        fontSize = sp(72f),
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(message, color = Color.White, fontSize = sp(36f))
                }
            }
        }
    }
}

private fun DrawScope.timeoutStampCanvas() {
    val first = Offset(size.width * 0.08f, size.height * 0.12f)
    val second = Offset(size.width * 0.92f, size.height * 0.88f)
    // These are the other two corners, so the two lines cross as an X.
    val third = Offset(first.x, second.y)
    val fourth = Offset(second.x, first.y)
    val border = size.height * 0.21f
    // The darker, 13% wider strokes go first so the ochre strokes on top leave a thin dark rim.
    drawLine(Color(0xFF662E0A), first, second, strokeWidth = 1.13f * border)
    drawLine(Color(0xFF662E0A), third, fourth, strokeWidth = 1.13f * border)
    drawLine(stampOchre, first, second, strokeWidth = border)
    drawLine(stampOchre, third, fourth, strokeWidth = border)
}
