/*
 * Draws a fixed avatar on a Canvas using proportional coordinates. Horizontal positions scale with
 * the canvas width and vertical ones with its height, so a non-square modifier stretches the
 * shape. Shapes are painted in order: the back card and its lines first, then the front card,
 * which covers their right part, then the face on top.
 */
package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Draws the WordBuddy avatar: a back card with text lines and a front card with a face.
 */
@Composable
fun WordBuddyAvatarIcon(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    detailColor: Color = Color(0xFF2B8CFF),
) {
    Canvas(modifier = modifier) {
        val h = size.height
        // Corner radii, line thickness and eye radius use only the width, so their rounding does
        // not depend on the height.
        val unit = size.width

        drawRoundRect(
            color = color.copy(alpha = 0.82f),
            topLeft = Offset(unit * 0.06f, h * 0.30f),
            size = Size(unit * 0.50f, h * 0.56f),
            cornerRadius = CornerRadius(unit * 0.11f),
        )

        val lineHeight = unit * 0.055f
        // The three lines sit at 44%, 54% and 64% of the height, and the last is shorter (0.28 of
        // width instead of 0.34). They run from x 0.14 to at most 0.48, and the front card drawn
        // next covers them from 0.42 on.
        listOf(0.44f, 0.54f, 0.64f).forEachIndexed { index, yFactor ->
            drawRoundRect(
                color = detailColor,
                topLeft = Offset(unit * 0.14f, h * yFactor),
                size = Size(unit * if (index == 2) 0.28f else 0.34f, lineHeight),
                cornerRadius = CornerRadius(lineHeight / 2f),
            )
        }

        drawRoundRect(
            color = color,
            topLeft = Offset(unit * 0.42f, h * 0.14f),
            size = Size(unit * 0.50f, h * 0.56f),
            cornerRadius = CornerRadius(unit * 0.11f),
        )
        // A small circle in the card color centred at x 0.44, y 0.52, on the front card's left
        // edge.
        drawCircle(color = color, radius = unit * 0.055f, center = Offset(unit * 0.44f, h * 0.52f))

        val eyeRadius = unit * 0.038f
        drawCircle(color = detailColor, radius = eyeRadius, center = Offset(unit * 0.58f, h * 0.46f))
        drawCircle(color = detailColor, radius = eyeRadius, center = Offset(unit * 0.72f, h * 0.46f))
        // Compose angles run clockwise from 3 o'clock, so sweeping 150 degrees from 15 passes
        // through the bottom (90) and the arc curves downward. Its stroke width equals the eye
        // radius.
        drawArc(
            color = detailColor,
            startAngle = 15f,
            sweepAngle = 150f,
            useCenter = false,
            topLeft = Offset(unit * 0.56f, h * 0.50f),
            size = Size(unit * 0.20f, h * 0.14f),
            style = Stroke(width = eyeRadius, cap = StrokeCap.Round),
        )
    }
}
