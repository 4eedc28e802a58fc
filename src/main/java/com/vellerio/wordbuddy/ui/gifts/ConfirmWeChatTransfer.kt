/*
 * Opens WeChat's receipt confirmation for a pending withdrawal, shows a long toast for the outcome
 * and then calls reload with the caller's state, whether or not the open worked.
 */
package com.vellerio.wordbuddy.ui.gifts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.WeChatTransferConfirm
import com.vellerio.wordbuddy.data.WithdrawConfig
import com.vellerio.wordbuddy.data.WithdrawalItem
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.pay.WeChatTransferHelper

import kotlinx.coroutines.CoroutineScope

internal suspend fun confirmWeChatTransfer(context: Context, confirm: WeChatTransferConfirm, token: String, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, api: WordBuddyApi, config: MutableState<WithdrawConfig?>, history: MutableState<List<WithdrawalItem>>, channel: MutableState<String>) {
    // runCatching turns any error from opening or awaiting into a failure value, so the toast and
    // reload below still run.
    val opened = runCatching { WeChatTransferHelper.open(context, confirm.mchId, confirm.appId, confirm.packageInfo).await() }
    // Results "cancel" and "fail" each get their own text, and any other result asks the user to
    // confirm in WeChat; an exception shows its message, or the fail text if it has none.
    Toast.makeText(context, opened.fold({ if (it.result == "cancel") "已取消确认，可稍后再打开" else if (it.result == "fail") "无法打开微信确认收款" else "请在微信里点确认收款" }, { it.message ?: "无法打开微信确认收款" }), Toast.LENGTH_LONG).show()
    reload(token, scope, loading, error, api, config, history, channel)
}
