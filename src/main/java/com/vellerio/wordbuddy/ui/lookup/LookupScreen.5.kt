package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * Each helper passes one fixed Accent to the caller's setter, so the chip holds no selection
 * state.
 */
private fun onUsAccentPicked(setAccent: (Accent) -> Unit) = setAccent(Accent.US)
private fun onUkAccentPicked(setAccent: (Accent) -> Unit) = setAccent(Accent.UK)
@Composable
private fun AccentChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters: clip before background rounds the fill and click ripple, and padding
    // last keeps the padded area clickable.
    Text(label, fontSize = 11.ssp(), fontWeight = FontWeight.Bold, letterSpacing = 0.08.em,
        color = if (selected) Stellar.onPrimary else Stellar.onSurfaceVariant,
        modifier = Modifier.clip(RoundedCornerShape(16.sdp())).background(if (selected) Stellar.cyan else Color.Transparent).clickable(onClick = onClick).padding(horizontal = 14.sdp(), vertical = 6.sdp()))
}
