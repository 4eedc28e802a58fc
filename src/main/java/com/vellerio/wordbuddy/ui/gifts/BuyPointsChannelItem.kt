/*
 * Draws one row of a single-choice pay-channel list, reading the key/label pair at the given
 * index. The shared payChannel state drives selection: the row is highlighted when its key equals
 * the state's value, and a tap runs an action remembered for that key and state. Two readiness
 * states, one per channel, decide whether a hint line appears under the label.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/** 支付渠道单选项 */
internal class BuyPointsChannelItem(
  private val items: List<Pair<String, String>>,
  private val payChannel: MutableState<String>,
  private val wechatReady: MutableState<Boolean>,
  private val alipayReady: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val (key, label) = items[index]
    val selected = payChannel.value == key
    // Any key other than "wechat" reads alipayReady, so an unknown key would show Alipay's
    // readiness.
    val ready = if (key == "wechat") wechatReady.value else alipayReady.value
    val borderColor = if (selected) Stellar.cyan else Stellar.outline.copy(alpha = 0.35f)
    val bgColor = if (selected) Stellar.cyan.copy(alpha = 0.12f) else Stellar.surfaceContainer
    // Keyed on key, so the click action is rebuilt only when the row's key changes.
    val onPick = remember(key) { SelectPayChannelAction(key, payChannel) }

    // Clip comes first so border, background and ripple share the rounded shape; padding comes
    // last so the tap target and fill cover the padded area.
    Row(
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(sdp(14)))
        .border(1.dp, borderColor, RoundedCornerShape(sdp(14)))
        .background(bgColor)
        .clickable(onClick = onPick)
        .padding(sdp(14)),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      WithdrawChannelBadge(key, sdp(36))
      Spacer(Modifier.width(sdp(12)))
      // Weight 1 takes the leftover width, pushing the selected marker to the row's end.
      Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(label, color = Stellar.onSurface, fontSize = ssp(16), fontWeight = FontWeight.Medium)
        if (!ready) {
          Text(
            "尚未开通",
            color = Stellar.onSurfaceVariant,
            fontSize = ssp(12),
          )
        }
      }
      if (selected) {
        Text("已选", color = Stellar.cyan, fontSize = ssp(13))
      }
    }
  }
}
