package com.vellerio.wordbuddy.ui.academy.news

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Indexed by choice index, so index must be 0 or 1 here and in ChoiceInk and choiceCenters.
 */
private val ChoiceColors = listOf(Color(0xFF0D6670), Color(0xFF0D5C75))

private val ChoiceInk = listOf(Color(0xFFC7524D), Color(0xFF336BD1))

@Composable
private fun ChoicePanel(
    frame: NewsFrame,
    index: Int,
    text: String,
    enabled: Boolean,
    answer: NewsAnswer?,
    onClick: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val animate = ValueAnimator.areAnimatorsEnabled()
    // Number of flash steps played once an answer is shown.
    val stepCount = 6 + if (answer?.correct == true) 2 else 0
    // Keyed on answer, so a new answer restarts the flash at step 0, while no answer starts at
    // stepCount and never counts as revealing.
    var step by remember(answer) { mutableIntStateOf(if (answer == null) stepCount else 0) }

    // Steps through the flash only while the screen is resumed.
    LaunchedEffect(answer, lifecycle, animate) {
        // With system animators off, step stays at 0, so the panel holds the unlit first frame and
        // never counts up.
        if (answer != null && animate && step < stepCount) {
            // If the screen pauses, this block is cancelled; because step is state, resuming
            // carries on from the same step instead of restarting.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (step < stepCount) {
                    // Each step takes 240 ms, so a wrong answer flashes for 1.44 s (6 steps) and a
                    // correct one for 1.92 s (8 steps).
                    delay(120)
                    step++
                    delay(120)
                }
            }
        }
    }

    val revealing = answer != null && step < stepCount
    // Odd steps are the lit half; both step counts are even, so the flash ends on an unlit frame.
    val flashOn = step % 2 != 0
    // This is only true when answer is non-null, which makes the !! hold.
    val greenFlash = revealing && answer!!.correct
    val background =
        when {
            greenFlash -> if (flashOn) Color(0xFF0C454D) else stampBrown
            revealing -> if (flashOn) Color(0xFF016FC4) else Color(0xFF01656D)
            else -> ChoiceColors[index]
        }
    val highlight = if (flashOn) Color(0xFF9EA3A8) else Color(0xFFC7A31F)
    val digitInk =
        when {
            greenFlash -> highlight
            else -> ChoiceInk[index]
        }
    // A wrong answer always shows its stamp; a correct one only while it flashes.
    val showStamp = answer != null && (!answer.correct || revealing)
    val shape = RoundedCornerShape(frame.dp(5f))

    Box(
        modifier =
            frame.bounds(choiceCenters[index], 512f, 248f, 248f)
                .background(background, shape)
                .border(frame.dp(3f), Color(0xFFD9D9D9), shape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "${index + 1}",
            modifier = Modifier.align(Alignment.TopStart).padding(frame.dp(19f)),
            color = if (greenFlash) highlight else Color.White,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = frame.sp(35f),
        )
        Text(
            text,
            color = digitInk,
            fontWeight = FontWeight.SemiBold,
            fontSize = frame.sp(175f),
        )
        if (showStamp) {
            val stampColor =
                when {
                    // showStamp is only true when answer is non-null.
                    !answer!!.correct -> stampOchre
                    flashOn -> stampBrown
                    else -> Color(0xFFB3B5B8)
                }
            NewsStamp(answer.correct, stampColor, Modifier.matchParentSize())
        }
    }
}

@Composable
private fun TimeoutStamp(frame: NewsFrame) {
    Box(
        modifier = frame.bounds(512f, 512f, 435f, 225f),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier.matchParentSize(),
        ) {
            drawStampFrame(
                80f,
                76f,
                352f,
                148f,
                Color(0xFF2A2420),
                Color(0xFFFF936B),
                0xFFFA441E.toInt(),
            )
        }
        Text(
            "TIME OUT",
            modifier = Modifier.rotate(-4f),
            style =
                androidx.compose.ui.text.TextStyle(
                    color = newsGold,
                    fontWeight = FontWeight.Black,
                    fontSize = frame.sp(59f),
                    shadow =
                        androidx.compose.ui.graphics.Shadow(
                            color = Color.Black,
                            offset = Offset(2f, 3f),
                            blurRadius = 2f,
                        ),
                ),
        )
    }
}
