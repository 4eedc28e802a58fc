/*
 * Pairs a WeChat SDK error code with its message and checks it for success or user cancel.
 */
package com.vellerio.wordbuddy.pay

import com.tencent.mm.opensdk.modelbase.BaseResp

data class WeChatPayResult(
    val errCode: Int,
    val errStr: String?,
) {
    val success: Boolean
        get() = errCode == BaseResp.ErrCode.ERR_OK

    val cancelled: Boolean
        get() = errCode == BaseResp.ErrCode.ERR_USER_CANCEL
}
