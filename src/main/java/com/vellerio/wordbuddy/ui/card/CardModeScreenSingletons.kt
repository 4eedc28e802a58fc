/*
 * Holds three small composables as lambda properties of one object, so each lambda is created once
 * and can be passed wherever a composable slot is expected. Icon sizes use sdp, the label's font
 * size uses ssp, and all colours come from Stellar.
 */
package com.vellerio.wordbuddy.ui.card

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

internal object CardModeScreenSingletons {
    /**
     * Speaker icon in cyan; the content description gives screen readers the spoken label.
     */
    val VolumeUpIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.VolumeUp,
            contentDescription = "朗读例句",
            modifier = Modifier.size(20.sdp()),
            tint = Stellar.cyan,
        )
    }

    /**
     * Bold cyan text for slow playback, slightly letter-spaced at 10 ssp.
     */
    val SlowLabel: @Composable () -> Unit = {
        Text(
            "慢速",
            color = Stellar.cyan,
            fontSize = 10.ssp(),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.08.em,
        )
    }

    /**
     * Back arrow, tinted with the muted onSurfaceVariant colour.
     */
    val BackIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ArrowBackIosNew,
            contentDescription = "返回",
            modifier = Modifier.size(18.sdp()),
            tint = Stellar.onSurfaceVariant,
        )
    }
}
