/*
 * Draws a full-screen, vertically centred prompt asking the user to verify a fingerprint before
 * going on. The composable holds no state and starts no verification itself. The round fingerprint
 * badge and the pill button both call onUnlock, and the text link at the bottom calls onLogout, so
 * what happens after a tap is up to the caller. The caller can feed a message back through hint.
 * Layout sizes and font sizes go through sdp and ssp, while the shadow, border and corner radii
 * use plain dp.
 */
package com.vellerio.wordbuddy.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground

/**
 * Each tap on either unlock target calls onUnlock again, and nothing here ignores taps while a
 * check is pending.
 */
@Composable
fun BiometricUnlockScreen(
    username: String?,
    hint: String?,
    onUnlock: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .stellarScreenBackground()
            .padding(horizontal = sdp(28)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Modifier order matters here. The shadow comes before clip, so the cyan glow is drawn
        // outside the circle instead of being clipped away. Clip comes before background and
        // clickable, so both the fill and the press ripple stay circular.
        Box(
            modifier = Modifier
                .size(sdp(88))
                .shadow(
                    elevation = 16.dp,
                    shape = CircleShape,
                    ambientColor = Stellar.cyan.copy(alpha = 0.35f),
                    spotColor = Stellar.cyan.copy(alpha = 0.3f),
                )
                .clip(CircleShape)
                .background(Stellar.surfaceHigh)
                .border(1.dp, Stellar.cyan.copy(alpha = 0.45f), CircleShape)
                .clickable(onClick = onUnlock),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Fingerprint,
                contentDescription = "指纹解锁",
                modifier = Modifier.size(sdp(44)),
                tint = Stellar.cyan,
            )
        }
        Spacer(Modifier.height(sdp(24)))
        Text(
            "指纹解锁",
            color = Stellar.cyanSoft,
            fontSize = ssp(24),
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(sdp(8)))
        // A null username picks the generic prompt, and any non-null username, blank included, is
        // put into the second wording as given.
        Text(
            text = if (username == null) "验证指纹后继续使用词搭子" else "验证指纹后进入 ${username}",
            color = Stellar.onSurfaceVariant,
            fontSize = ssp(14),
            textAlign = TextAlign.Center,
        )
        // isNullOrBlank hides both null and whitespace-only hints, and the 12-unit spacer sits
        // inside the branch so no extra gap is left when there is no hint.
        if (!hint.isNullOrBlank()) {
            Spacer(Modifier.height(sdp(12)))
            Text(
                hint,
                color = Stellar.pink,
                fontSize = ssp(13),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(sdp(28)))
        // A 999.dp radius is far more than half the button height, so the shape renders as a full
        // pill. Padding placed after clickable makes the whole padded area part of the tap target.
        Text(
            "点击验证",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Stellar.cyan)
                .clickable(onClick = onUnlock)
                .padding(horizontal = sdp(28), vertical = sdp(12)),
            color = Stellar.onPrimary,
            fontSize = ssp(14),
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(sdp(18)))
        // It uses the same pill clip with no background, so it reads as plain text but still shows
        // a rounded ripple. Its smaller padding gives it a smaller tap target than the unlock
        // button.
        Text(
            "退出登录",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onLogout)
                .padding(horizontal = sdp(14), vertical = sdp(10)),
            color = Stellar.onSurfaceVariant,
            fontSize = ssp(13),
        )
    }
}
