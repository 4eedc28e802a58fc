/*
 * Adapts a withdrawal list to lazy-list rendering: invoking with an index draws that entry as a
 * history card.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.vellerio.wordbuddy.data.WithdrawalItem

/** 提现历史每条 item：从 [items] 取出后渲染大卡。 */
internal class WithdrawHistoryItems(
    private val items: List<WithdrawalItem>,
    private val onConfirmWechat: (WithdrawalItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        WithdrawHistoryCard(item, onConfirmWechat)
    }
}
