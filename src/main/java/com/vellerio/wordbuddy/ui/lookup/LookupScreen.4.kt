package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.data.Accent
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

// Header of a word: its text, phonetic spellings, the save and speak buttons and the accent chips.
@Composable
private fun WordHeader(
    entry: VocabEntry,
    saved: Boolean,
    accent: Accent,
    onToggleSaved: () -> Unit,
    onSpeak: () -> Unit,
    onAccentChange: (Accent) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.sdp())) {
        // Top alignment keeps the star level with the word rather than centred across the word and
        // its phonetic line.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Weight 1 gives the word and phonetics all the width the star leaves, so a long word
            // wraps instead of pushing the star off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    entry.text,
                    style = TextStyle(
                        color = Stellar.cyanSoft,
                        fontSize = 40.ssp(),
                        fontWeight = FontWeight.ExtraBold,
                        shadow = Shadow(Stellar.cyan.copy(alpha = .55f), blurRadius = 22f),
                    ),
                )
                Spacer(Modifier.height(6.sdp()))
                Row(horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
                    // A null or blank phonetic is skipped. If both are missing this row is empty,
                    // but the spacer above still adds its gap.
                    entry.ipaUk?.takeIf { it.isNotBlank() }?.let {
                        Text("UK [$it]", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
                    }
                    entry.ipaUs?.takeIf { it.isNotBlank() }?.let {
                        Text("US [$it]", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
                    }
                }
            }
            // The icon and its content description both follow saved, so screen readers announce
            // the action a tap will perform.
            Icon(
                if (saved) Icons.Filled.Star else Icons.Outlined.StarBorder,
                if (saved) "移出生词本" else "加入生词本",
                modifier = Modifier.size(32.sdp()).clickable(onClick = onToggleSaved),
                tint = Stellar.gold,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.sdp()), verticalAlignment = Alignment.CenterVertically) {
            // cyan audio button
            Box(
                Modifier.size(40.sdp()).clip(CircleShape).background(Stellar.cyanBright).clickable(onClick = onSpeak),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Outlined.VolumeUp, "发音", Modifier.size(20.sdp()), tint = Stellar.onPrimary)
            }
            // accent chips
            Row(
                Modifier
                    .clip(RoundedCornerShape(20.sdp()))
                    .background(Stellar.surfaceHigh)
                    .border(1.dp, Stellar.outline.copy(alpha = .4f), RoundedCornerShape(20.sdp()))
                    .padding(3.sdp()),
            ) {
                // Selection comes only from accent, so exactly one chip is highlighted. Tapping
                // the chip that is already selected still calls onAccentChange.
                AccentChip("US", accent == Accent.US) { onAccentChange(Accent.US) }
                AccentChip("UK", accent == Accent.UK) { onAccentChange(Accent.UK) }
            }
        }
    }
}
