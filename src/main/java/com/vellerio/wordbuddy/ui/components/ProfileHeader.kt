/*
 * Draws a profile header: a gradient avatar badge, the user's name with two chips under it, and
 * trailing theme and settings buttons. ProfileHeader keeps no state and hands its three callbacks
 * straight to the clickable targets. HeaderChip is the shared pill style for the labels under the
 * name. All sizes go through sdp and ssp, so spacing and text scale together.
 */
package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.theme.HwColors
import com.vellerio.wordbuddy.ui.theme.hwColors

/**
 * onProfileClick controls two things. When it is non-null, the left group becomes clickable and a
 * trailing arrow appears beside the name, so the arrow shows only when tapping does something. The
 * caller's modifier is applied before fillMaxWidth and the padding.
 */
@Composable
fun ProfileHeader(
    userName: String,
    savedCount: Int,
    onProfileClick: (() -> Unit)? = null,
    onToggleTheme: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(18), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this group all the width left after the two 40-sdp buttons, so the
        // buttons keep their place at the right end. The then(...) branch adds clickable only for
        // a non-null callback; with null, the group gets no click handling or ripple.
        Row(
            modifier = Modifier
                .weight(1f)
                .then(
                    if (onProfileClick != null) Modifier.clickable(onClick = onProfileClick)
                    else Modifier
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 48-sdp circle is filled with a linear gradient from the theme's accentBlue to a
            // fixed color. The 30-sdp avatar is centered inside it, leaving a 9-sdp band on each
            // side.
            Box(
                modifier = Modifier
                    .size(sdp(48))
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                hwColors().accentBlue,
                                Color(0xFF5EB0FF)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                WordBuddyAvatarIcon(
                    modifier = Modifier.size(sdp(30)),
                    detailColor = hwColors().accentBlue
                )
            }
            Spacer(Modifier.width(sdp(12)))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = userName,
                        color = HwColors.textPrimary,
                        fontSize = ssp(17),
                        fontWeight = FontWeight.SemiBold
                    )
                    if (onProfileClick != null) {
                        Icon(
                            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(sdp(20)),
                            tint = HwColors.textTertiary
                        )
                    }
                }
                Spacer(Modifier.height(sdp(6)))
                // The chips sit 8 sdp apart. The first label embeds savedCount, so 12 gives "已收藏
                // 12 词", while the second label is fixed.
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8))) {
                    HeaderChip("已收藏 $savedCount 词")
                    HeaderChip("学习中")
                }
            }
        }
        // The button reserves a 40-sdp touch area around an 18-sdp icon. It only calls
        // onToggleTheme, so the caller decides what toggling the theme does.
        IconButton(onClick = onToggleTheme, modifier = Modifier.size(sdp(40))) {
            Icon(
                Icons.Outlined.LightMode,
                contentDescription = null,
                modifier = Modifier.size(sdp(18))
            )
        }
        IconButton(onClick = onOpenSettings, modifier = Modifier.size(sdp(40))) {
            Icon(
                Icons.Outlined.Settings,
                contentDescription = null,
                modifier = Modifier.size(sdp(18))
            )
        }
    }
}

/**
 * clip comes before background, so the gray fill takes the 10-sdp rounded shape. padding comes
 * after background, so the text sits inset inside the filled pill.
 */
@Composable
private fun HeaderChip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(sdp(10)))
            .background(HwColors.surfaceGray)
            .padding(horizontal = sdp(8), vertical = sdp(4)),
        color = HwColors.textSecondary,
        fontSize = ssp(11)
    )
}
