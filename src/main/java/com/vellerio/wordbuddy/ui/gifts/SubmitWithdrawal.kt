package com.vellerio.wordbuddy.ui.gifts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.WithdrawConfig
import com.vellerio.wordbuddy.data.WithdrawTier
import com.vellerio.wordbuddy.data.WithdrawalItem
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.createWithdrawal
import com.vellerio.wordbuddy.pay.WeChatTransferHelper

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a withdrawal request for the chosen tier and then reports the result with toasts. On
 * success it closes the confirm dialog, shows the server notice, or opens WeChat's receipt
 * confirmation if the created item carries one, then calls onSuccess and reload. On failure it
 * rethrows cancellation and otherwise toasts the error.
 */
internal suspend fun submitWithdrawal(api: WordBuddyApi, userId: String, selectedAccount: String, alipayName: String, selectedTier: WithdrawTier, channel: MutableState<String>, context: Context, onSuccess: () -> Unit, confirmOpen: MutableState<Boolean>, token: String, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, config: MutableState<WithdrawConfig?>, history: MutableState<List<WithdrawalItem>>, submitting: MutableState<Boolean>) {
    // The channel is read from state at call time, and the amount is sent as
    // selectedTier.amountFen.
    val result = runCatching { api.createWithdrawal(channel.value, selectedAccount, alipayName, selectedTier.amountFen, token) }
    result.onSuccess {
        confirmOpen.value = false
        val confirm = it.item.wechatConfirm
        // Without WeChat confirmation data, withdrawNotice builds the toast from the server
        // message and the created item.
        if (confirm == null) Toast.makeText(context, withdrawNotice(it.message, it.item), Toast.LENGTH_LONG).show()
        else {
            val opened = runCatching { WeChatTransferHelper.open(context, confirm.mchId, confirm.appId, confirm.packageInfo).await() }
            // Any open result other than "cancel" or "fail" counts as opened and asks the user to
            // confirm and authorise in WeChat.
            val notice = opened.fold({ open -> if (open.result == "cancel") "已取消确认。可在提现记录里再次打开微信收款页" else if (open.result == "fail") "无法打开微信确认收款" else "请在微信里确认收款并授权；之后提现将直接到账" }, { cause -> cause.message ?: "无法打开微信确认收款" })
            Toast.makeText(context, notice, Toast.LENGTH_LONG).show()
        }
        onSuccess()
        reload(token, scope, loading, error, api, config, history, channel)
    }
    result.onFailure {
        if (it is CancellationException) throw it
        // An error with no message falls back to a generic failure text.
        Toast.makeText(context, it.message ?: "提现失败", Toast.LENGTH_LONG).show()
    }
    // Reached after both the success and failure branches, so the submitting flag is cleared
    // either way; a cancelled coroutine stops above.
    submitting.value = false
}
