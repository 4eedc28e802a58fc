/*
 * Holds one composable lambda that draws a white back-arrow icon. It is created once when the
 * object initializes, so callers pass the same instance on every recomposition.
 */
package com.vellerio.wordbuddy.ui.lens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.vellerio.wordbuddy.ui.design.sdp

/** 返回图标 content 缓存（无捕获 lambda），避免重组时重建实例。 */
internal object SmartLensScreenLambdas {
    val BackIcon: @Composable () -> Unit =
        @Composable {
            // The AutoMirrored variant flips horizontally under a right-to-left layout direction.
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBackIos,
                contentDescription = "返回",
                modifier = Modifier.size(sdp(18)),
                tint = Color.White
            )
        }
}
