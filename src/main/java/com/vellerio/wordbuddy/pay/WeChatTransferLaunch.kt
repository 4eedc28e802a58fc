package com.vellerio.wordbuddy.pay

/** WeChat's answer to a transfer confirmation: "success", "cancel" or "fail". */
data class WeChatTransferLaunch(val result: String)
