/*
 * Keeps two fixed composable lambdas, a back-arrow icon and a bold dotted label, as shared
 * singletons so every composition reuses the same instances.
 */
package com.vellerio.wordbuddy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

object ComposableSingletonsHotWordsRootKt {
  /**
   * Sized with sdp and tinted from Stellar; the content description gives screen readers a label.
   */
  internal val BackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowBackIosNew,
      contentDescription = "返回",
      modifier = Modifier.size(18.sdp()),
      tint = Stellar.onSurfaceVariant,
    )
  }

  /**
   * Drawn as text rather than as an icon, sized with ssp and coloured from Stellar.
   */
  internal val MoreLabel: @Composable () -> Unit = {
    Text(text = "···", color = Stellar.cyan, fontSize = 18.ssp(), fontWeight = FontWeight.Bold)
  }
}
