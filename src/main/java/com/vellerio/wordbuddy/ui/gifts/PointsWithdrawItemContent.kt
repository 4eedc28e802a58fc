/*
 * Renders one selectable payout-channel row for a lazy list, drawn as a rounded card with a badge,
 * a channel label, the masked account and a marker when chosen. Selection lives only in the shared
 * selectedChannel state: tapping a row writes that row's id into it, and every row then compares
 * its own id against it to decide its colours and marker. Rows hold no selection state of their
 * own, so all rows built with the same state object stay in step.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.vellerio.wordbuddy.data.WithdrawChannel
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * Row renderer for a lazy list of payout channels; index must be within items. The selection is
 * held as a channel id in selectedChannel, so a row is highlighted only when its id equals that
 * value.
 */
internal class PointsWithdrawItemContent(
    private val items: List<WithdrawChannel>,
    private val selectedChannel: MutableState<String>,
    private val wechatAccount: String,
    private val alipayAccount: String,
) {
    /**
     * Takes the LazyItemScope so the row can be drawn as a list item, though the body reads only
     * index. An index outside items throws at the lookup below.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // Plain string equality on ids. If two channels share an id, both rows highlight together.
        val selected = ch.id == selectedChannel.value
        // Clip comes first so the background and ripple follow the 14 sdp corners. Padding comes
        // after clickable, so the padded area is also tappable. The click lambda is remembered per
        // channel object, so it is rebuilt only when ch changes.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(sdp(14)))
                .border(
                    1.dp,
                    if (selected) Stellar.cyan else Stellar.outline.copy(0.35f),
                    RoundedCornerShape(sdp(14)),
                )
                .background(
                    if (selected) Stellar.cyan.copy(0.12f) else Stellar.surfaceContainer,
                )
                .clickable(onClick = remember(ch) { { selectedChannel.value = ch.id } })
                .padding(sdp(14)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 36 sdp badge and 12 sdp gap set the fixed left part of the row.
            WithdrawChannelBadge(ch.id, sdp(36))
            Spacer(Modifier.width(sdp(12)))
            // Weight 1f gives the text column all remaining width, which keeps the selected marker
            // pinned at the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // Only the exact id "wechat" gets the first label. Any other id, including an
                // unknown one, shows the second label.
                Text(
                    if (ch.id == "wechat") "微信" else "支付宝",
                    color = Stellar.onSurface,
                    fontSize = ssp(16),
                    fontWeight = FontWeight.Medium,
                )
                // The account follows the same "wechat" test and is masked before display. Long
                // values are cut to one line with an ellipsis.
                Text(
                    maskPayoutAccount(
                        if (ch.id == "wechat") wechatAccount else alipayAccount,
                    ),
                    color = Stellar.onSurfaceVariant,
                    fontSize = ssp(12),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only the row whose id matches selectedChannel shows this marker, so at most one
            // distinct id is marked.
            if (selected) {
                Text(
                    "已选",
                    color = Stellar.cyan,
                    fontSize = ssp(13),
                )
            }
        }
    }
}
