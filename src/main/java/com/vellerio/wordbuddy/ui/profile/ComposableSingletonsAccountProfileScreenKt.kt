package com.vellerio.wordbuddy.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * Fixed content that captures nothing, kept on a single object so every use shares the same lambda
 * instance.
 */
internal object `ComposableSingletons$AccountProfileScreenKt` {
    /**
     * The RowScope receiver lets this label go into a Row-scoped content slot.
     */
    var `lambda$-141298827`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消",
            color = Stellar.onSurfaceVariant,
        )
    }
    var `lambda$-1586802032`: @Composable () -> Unit = @Composable {
        Text("解除支付宝绑定", fontWeight = FontWeight.Bold)
    }
    var `lambda$1843389356`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消",
            color = Stellar.onSurfaceVariant,
        )
    }
    var `lambda$-10754041`: @Composable () -> Unit = @Composable {
        Text("解除微信绑定", fontWeight = FontWeight.Bold)
    }
    var `lambda$-1113135655`: @Composable () -> Unit = @Composable {
        // A null contentDescription keeps this icon out of accessibility announcements, so it is
        // treated as decoration only.
        Icon(
            imageVector = Icons.Outlined.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(22.sdp),
            tint = Stellar.onSurfaceVariant,
        )
    }
}
