package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * Being private keeps this BackIcon file-scoped, so the same name in the withdraw screen file does
 * not clash. The auto-mirrored arrow flips in right-to-left layouts.
 */
@Composable
private fun BackIcon() {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBackIos,
        contentDescription = "返回",
        tint = Stellar.onSurface,
    )
}

@Composable
private fun LazyGridItemScope.MallLoadingBox() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(40)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Stellar.cyan)
    }
}

/**
 * This needs a grid item scope. The padding sits on the Text itself because there is no wrapper
 * Box.
 */
@Composable
private fun LazyGridItemScope.EmptyGiftText() {
    Text(
        "暂无礼品",
        color = Stellar.onSurfaceVariant,
        fontSize = ssp(14),
        modifier = Modifier.padding(sdp(24)),
    )
}
