/*
 * Draws timed firework bursts on a Canvas from one elapsed-seconds float state, which a
 * LaunchedEffect advances each frame only while the lifecycle is RESUMED. Reading that state
 * inside the Canvas lambda redraws it on every update. Each firework's age picks its stage: an
 * initial flash, then 24 sparks expanding, falling and fading. Graduation mode repeats each burst
 * on its own period, while the summary list stops updating once its last burst has faded.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun CampusFireworks(
    modifier: Modifier = Modifier,
    graduation: Boolean = false,
) {
    // Returns before remembering any state, so nothing is composed when system animations are
    // disabled.
    if (!ValueAnimator.areAnimatorsEnabled()) return
    val fireworks = if (graduation) graduationFireworks else summaryFireworks
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val seconds = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // repeatOnLifecycle reruns this block on every resume, so the clock restarts from zero
            // each time.
            val start = withFrameNanos { it }
            // Graduation fireworks keep looping; the summary show stops after its last burst.
            do {
                seconds.floatValue = withFrameNanos { (it - start) / 1_000_000_000f }
            } while (graduation || seconds.floatValue < fireworks.last().at + 0.8f)
        }
    }

    Canvas(modifier) {
        val t = seconds.floatValue
        // Firework positions are laid out for a 720-wide canvas.
        val unit = size.width / 720f
        fireworks.forEachIndexed { index, firework ->
            val actualAge = t - firework.at
            // Each firework repeats on its own period, 5.3 s for index 0 and 6.5 s for index 3; a
            // negative age before its first start is left unchanged and skipped.
            val age = if (graduation && actualAge >= 0f) actualAge % (5.3f + index * 0.4f) else actualAge
            if (age !in 0f..<0.78f) return@forEachIndexed
            // Negating y puts positive y above the canvas center.
            val center = center + Offset(firework.x * unit, -firework.y * unit)
            val burst = (age / 0.42f).coerceAtMost(1f)
            // Ease-out: at age 0.21, burst is 0.5 and nova is 0.75.
            val nova = 1f - (1f - burst) * (1f - burst)
            // fall rises from 0 to 1 between 0.42 s and 0.78 s, and settle fades alpha and stroke
            // to zero.
            val fall = ((age - 0.42f) / 0.36f).coerceIn(0f, 1f)
            val settle = 1f - fall

            if (age < 0.2f) {
                val flash = age / 0.2f
                // The flash grows from 5 to 14 units while fading out.
                drawCircle(
                    sparkColors.last().copy(alpha = 1f - flash),
                    (5f + flash * 9f) * unit,
                    center,
                )
            }
            repeat(24) { spark ->
                val angle = (spark * PI / 12.0 + index * 0.21).toFloat()
                val direction = Offset(sin(angle), -cos(angle))
                // With radius 66, even sparks reach 66 units when the burst ends and 73 when they
                // finish falling.
                val reach = firework.radius * if (spark % 2 == 0) 1f else 0.62f
                val rise = 8f + (reach - 8f) * nova + 7f * fall
                // Sparks also drop 13 units as they fall.
                val origin = center + direction * (rise * unit) + Offset(0f, 13f * fall * unit)
                val length = (if (spark % 2 == 0) 19f else 10f) * (0.25f + 0.75f * settle)
                drawLine(
                    sparkColors[(spark + index) % sparkColors.size].copy(alpha = settle),
                    origin - direction * (length / 2f * unit),
                    origin + direction * (length / 2f * unit),
                    2.5f * unit * settle,
                    StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * The last burst starts at 3.79 s, so the summary clock stops at 4.59 s.
 */
private val summaryFireworks = listOf(
    Firework(.1f, -253f, 78f, 66f),
    Firework(.41f, 257f, 86f, 67f),
    Firework(1.23f, -302f, 24f, 44f),
    Firework(1.61f, 190f, 114f, 38f),
    Firework(2.35f, -200f, 107f, 53f),
    Firework(2.7f, 292f, 44f, 48f),
    Firework(3.57f, -270f, 69f, 64f),
    Firework(3.79f, 249f, 78f, 63f),
)

private val graduationFireworks = listOf(
    Firework(.08f, -271f, 67f, 49f),
    Firework(.52f, 248f, 72f, 51f),
    Firework(1.32f, -146f, 77f, 30f),
    Firework(1.65f, 311f, 47f, 38f),
)

/**
 * The last color also tints the opening flash.
 */
private val sparkColors = listOf(
    Color(0xFFFFE49B),
    Color(0xFFFFAE6B),
    Color(0xFFFFB0B2),
    Color(0xFFFBF4DC),
)
