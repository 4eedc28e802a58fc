package com.vellerio.wordbuddy.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

internal object `ComposableSingletons$ProfileScreenKt` {
    /**
     * Both icons carry content descriptions, so screen readers name each platform before reading
     * the caption.
     */
    var `lambda$1956987017`: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.sdp),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_douyin),
                contentDescription = "抖音",
                modifier = Modifier.size(16.sdp),
            )
            Image(
               painter = painterResource(R.drawable.ic_kuaishou),
               contentDescription = "快手",
               modifier = Modifier.size(16.sdp),
           )
            // Weight 1f gives the caption only the width left after two 16.sdp icons and two 4.sdp
            // gaps. With one line and ellipsis, a long caption is cut short rather than squeezing
            // the icons.
            Text(
                "（抖音和快手短视频下载）",
                modifier = Modifier.weight(1f),
                color = Stellar.onSurfaceVariant.copy(alpha = 0.85f),
                fontSize = 12.ssp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
