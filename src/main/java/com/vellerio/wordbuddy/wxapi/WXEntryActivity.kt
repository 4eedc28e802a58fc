/*
 * Receives WeChat's callback intents. onCreate hands the intent to the WeChat API object, which
 * dispatches to onReq or onResp. Sign-in answers go to WeChatAuth and business-view answers go to
 * WeChatTransferHelper.
 */
package com.vellerio.wordbuddy.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.vellerio.wordbuddy.auth.WeChatAuth
import com.vellerio.wordbuddy.pay.WeChatTransferHelper

/** Where WeChat hands its answers back to the app (the name and package WeChat expects). */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuth.api(this).handleIntent(intent, this)
        // The activity has no UI of its own and finishes as soon as the intent is handed over.
        finish()
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // Neither check matches a null response or another response type, so those are dropped.
        if (resp is SendAuth.Resp) WeChatAuth.deliver(resp)
        if (resp is WXOpenBusinessView.Resp) WeChatTransferHelper.deliver(resp)
    }
}
