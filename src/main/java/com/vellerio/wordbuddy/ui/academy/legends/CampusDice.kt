/*
 * Shows a die that cycles through its faces until tapped, then reports the face shown. One
 * remembered face number, read by the loop, the tap handler and the drawing, carries the result.
 * Once the tap sets the stopped flag, the loop ends, further taps are ignored and the face stays
 * fixed. The animator check is read once when the die enters composition, so the mode is fixed for
 * its lifetime.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Pip centres per face, on a 0..1 square. */
private val DicePips = listOf(
    listOf(.5f to .5f),
    listOf(.27f to .27f, .73f to .73f),
    listOf(.27f to .27f, .5f to .5f, .73f to .73f),
    listOf(.27f to .27f, .73f to .27f, .27f to .73f, .73f to .73f),
    listOf(.27f to .27f, .73f to .27f, .5f to .5f, .27f to .73f, .73f to .73f),
    listOf(.27f to .25f, .73f to .25f, .27f to .5f, .73f to .5f, .27f to .75f, .73f to .75f),
)

/**
 * The board's die. It runs through its faces while shown; a tap stops it on the face in view and
 * reports that face. With system animations off it rests, and a tap rolls a random face.
 */
@Composable
internal fun NewsFrame.CampusDice(art: CampusArt, die: Int, modifier: Modifier, onRoll: (Int) -> Unit) {
    // The starting face is clamped to 1..6, so a die of 0 starts on 1 and 9 starts on 6. Because
    // remember has no key, later changes to die are ignored.
    var face by remember { mutableIntStateOf(die.coerceIn(1, 6)) }
    var stopped by remember { mutableStateOf(false) }
    // When animations are off, the loop below never runs and the die rests on its starting face
    // until tapped.
    val spinning = remember { ValueAnimator.areAnimatorsEnabled() }
    LaunchedEffect(Unit) {
        // The flag is checked only after each 90 ms wait, so the loop can run one more pass after
        // a tap.
        while (spinning && !stopped) {
            delay(90)
            // This second check stops a tap made during the delay from being overwritten. The step
            // wraps 6 to 1, since 6 % 6 + 1 = 1.
            if (!stopped) face = face % 6 + 1
        }
    }
    Canvas(
        modifier
            .semantics { contentDescription = "骰子 $face 点" }
            .clickable(enabled = !stopped, role = Role.Button) {
                // Setting this also disables the click, so onRoll fires at most once.
                stopped = true
                // nextInt's upper bound is exclusive, so the face is 1..6.
                if (!spinning) face = Random.nextInt(1, 7)
                onRoll(face)
            },
    ) {
        // The die takes 80% of the shorter side and is centred. On a 100×200 canvas, side is 80
        // and topLeft is (10, 60).
        val side = size.minDimension * .8f
        val topLeft = Offset((size.width - side) / 2f, (size.height - side) / 2f)
        drawRoundRect(Color.White, topLeft, Size(side, side), CornerRadius(side * .16f))
        drawRoundRect(Color(0xFF2A2A2A), topLeft, Size(side, side), CornerRadius(side * .16f), style = Stroke(side * .04f))
        // Faces are 1-based and DicePips is 0-based, hence face - 1. Face 1 draws its single pip
        // in a different colour from the others.
        DicePips[face - 1].forEach { (x, y) ->
            drawCircle(if (face == 1) Color(0xFFD1141A) else Color(0xFF1E1E1E), side * .09f, topLeft + Offset(x * side, y * side))
        }
    }
}
