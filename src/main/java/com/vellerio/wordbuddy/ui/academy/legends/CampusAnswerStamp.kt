/*
 * Draws an animated stamp over a NewsFrame at x, y that reads "正确" on a yellow card when correct
 * is true and "错误" otherwise. Three Animatables for scale, rotation and alpha run at the same time
 * in one LaunchedEffect. A graphicsLayer on the outer Box applies their current values. Inside it,
 * an offset translucent box, the bordered card and the text are stacked.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.vellerio.wordbuddy.ui.academy.news.NewsFrame

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun NewsFrame.CampusAnswerStamp(x: Float, y: Float, correct: Boolean, compact: Boolean) {
    // Compact mode multiplies every size by 0.68, so the 168 by 58 stamp becomes about 114.2 by
    // 39.4.
    val scaleFactor = if (compact) 0.68f else 1f
    // The stamp starts enlarged (2.6, or 1.45 when compact), drops to 0.92 and then settles at 1
    // over 120 plus 80 ms.
    val scale = remember { Animatable(if (compact) 1.45f else 2.6f) }
    // The tilt starts at -18 degrees, swings past its target to 6.4 and rests at 5.
    val rotation = remember { Animatable(-18f) }
    val alpha = remember { Animatable(0f) }
    val color = Color(if (correct) 0xFF1F47D9 else 0xFFC71F1A)
    val border = Color(if (correct) 0xFFBF8C14 else 0xFFBF381F)
    // This colour's 0x8C alpha makes it semi-transparent; it fills the offset shadow box and tints
    // the text shadow.
    val background = Color(if (correct) 0x8C8C590D else 0x8C73140F)
    val outlineShape = RoundedCornerShape(dp(6f * scaleFactor))
    val shadowDp = dp(2f * scaleFactor)
    // Shadow takes its offset and blur in pixels, so the dp value is converted with the current
    // density.
    val shadowPx = with(LocalDensity.current) { shadowDp.toPx() }
    // The effect restarts when correct changes, but the remembered Animatables keep their values,
    // so a restart animates from wherever they currently are.
    LaunchedEffect(correct) {
        // The three launches run in parallel; the fade ends after 50 ms, and scale and rotation
        // end after 200 ms.
        coroutineScope {
            launch {
                scale.animateTo(0.92f, tween(120))
                scale.animateTo(1f, tween(80))
            }
            launch {
                rotation.animateTo(6.4f, tween(120))
                rotation.animateTo(5f, tween(80))
            }
            launch {
                alpha.animateTo(1f, tween(50))
            }
        }
    }
    Box(
        modifier = bounds(x, y, 168f * scaleFactor, 58f * scaleFactor)
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                rotationZ = rotation.value
                // Written as this.alpha because the local alpha Animatable shadows the layer's own
                // property.
                this.alpha = alpha.value
            },
        contentAlignment = Alignment.Center
    ) {
        // 贴纸阴影
        Box(
            modifier = Modifier.fillMaxSize()
                .offset(dp(4f * scaleFactor), dp(4f * scaleFactor))
                .background(background, outlineShape)
        )
        // 贴纸主体
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Color(0xFFFFE026), outlineShape)
                .border(dp(4f * scaleFactor), border, outlineShape)
                .padding(dp(8f * scaleFactor))
                .border(dp(2f * scaleFactor), color.copy(alpha = 0.65f), RoundedCornerShape(dp(4f * scaleFactor)))
        )
        // 文字及阴影
        Text(
            if (correct) "正确" else "错误",
            style = TextStyle(
                color = color,
                fontSize = sp(32f * scaleFactor),
                fontWeight = FontWeight.SemiBold,
                shadow = Shadow(
                    color = background,
                    offset = Offset(shadowPx, shadowPx),
                    blurRadius = shadowPx
                ),
                lineHeight = sp(35f * scaleFactor)
            ),
        )
    }
}
