/*
 * Converts design-unit numbers into Compose dp and sp with one scale factor, and builds a modifier
 * that places and sizes a box from its center point.
 */
package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Maps design units to dp and sp at the frame's scale. */
class NewsFrame(private val scale: Float, private val fontScale: Float) {

    fun dp(value: Float): Dp = (value * scale).dp

    /**
     * Dividing by fontScale cancels a matching font-scale multiplier: value 12, scale 2, fontScale
     * 1.5 gives 16sp.
     */
    fun sp(value: Float): TextUnit = (value * scale / fontScale).sp

    /**
     * The offset is the top-left corner: center (100, 50) with size 40×20 gives an offset of (80,
     * 40) before scaling.
     */
    fun bounds(centerX: Float, centerY: Float, width: Float, height: Float): Modifier =
        Modifier
            .absoluteOffset(dp(centerX - width / 2f), dp(centerY - height / 2f))
            .size(dp(width), dp(height))
}
