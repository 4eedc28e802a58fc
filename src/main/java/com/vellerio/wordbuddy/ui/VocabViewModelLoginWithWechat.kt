package com.vellerio.wordbuddy.ui

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.vellerio.wordbuddy.auth.WeChatAuth
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.loginWithWechat

/**
 * Every failure throws with a user-facing message; the server is asked only with the code that
 * WeChat handed back.
 */
internal suspend fun VocabViewModel.loginWithWechatCode(): UserSession {
    val wx = WeChatAuth.api(getApplication())
    if (!wx.isWXAppInstalled) {
        error("请先安装微信")
    }
    val resp = WeChatAuth.authorize(wx)
    if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
        error("已取消微信授权")
    }
    val code = resp.code?.takeIf { resp.errCode == BaseResp.ErrCode.ERR_OK && it.isNotBlank() }
        ?: error(resp.errStr?.ifBlank { null } ?: "微信授权失败")
    return api.loginWithWechat(code)
}
