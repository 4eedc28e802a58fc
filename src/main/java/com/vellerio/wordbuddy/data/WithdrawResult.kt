package com.vellerio.wordbuddy.data

/** What WeChat needs to let the user confirm receipt of a transfer. */
data class WeChatTransferConfirm(val mchId: String, val appId: String, val packageInfo: String)

/** One withdrawal in the user's history. */
data class WithdrawalItem(
    val id: Long,
    val channel: String,
    val account: String,
    val amountFen: Int,
    val points: Int,
    val status: String,
    val statusLabel: String,
    val createdAt: String?,
    val wechatConfirm: WeChatTransferConfirm?,
)

/** The answer to a withdrawal request. */
data class WithdrawResult(
    val message: String,
    val item: WithdrawalItem,
    val totalPoints: Int,
    val checkIn: CheckInState,
)
