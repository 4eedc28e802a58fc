package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

@Composable
private fun AiMnemonicButton(
    generating: Boolean,
    highlighted: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Dashed rounded outline drawn behind the button content
    val dash = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f)
    val strokeColor = Stellar.cyan.copy(alpha = 0.55f)
    val borderDrawer: DrawScope.() -> Unit =
        remember(dash, strokeColor) {
            {
                // The stroke is centred on the bounds edge, so the clip above cuts off its outer
                // half.
                drawRoundRect(
                    color = strokeColor,
                    style = Stroke(width = 2.dp.toPx(), pathEffect = dash),
                    cornerRadius = CornerRadius(16.dp.toPx(), 16.dp.toPx()),
                )
            }
        }
    // While generating, the progress text replaces the normal label.
    val label =
        when {
            generating -> "生成中…"
            else -> "AI 助记配图"
        }
    // Padding comes after clickable, so the whole padded row is the touch target and ripple area.
    // Generating does not disable the click here; only enabled does.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.sdp))
                .drawBehind(borderDrawer)
                .background(Stellar.glass)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = 16.sdp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon with a null description; the Text supplies the accessible label.
        Icon(
            imageVector = Icons.Filled.AutoAwesome,
            contentDescription = null,
            tint = Stellar.pink,
            modifier = Modifier.size(20.sdp),
        )
        Spacer(Modifier.width(10.sdp))
        Text(
            text = label,
            color = Stellar.onSurface,
            fontSize = 18.ssp,
            fontWeight = FontWeight.Bold,
        )
    }
}
