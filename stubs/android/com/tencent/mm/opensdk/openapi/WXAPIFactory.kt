/*
 * Stand-in for the WeChat app, which this machine lacks, where the served OpenSDK reaches it: this
 * factory takes the place of the SDK's own, and its IWXAPI answers as WeChat does. A sign-in
 * request (SendAuth.Req) is answered, as if the user agreed, with a one-time code for the WeChat
 * account on this device, sent to the app's wxapi.WXEntryActivity by an intent as WeChat sends it
 * (under Robolectric the test starts that activity, as the system would). The stub server, which
 * also plays WeChat's server, turns the code into that account's user. A merchant transfer
 * (WXOpenBusinessView.Req "requestMerchantTransfer") is confirmed as if the user accepted it: WeChat
 * Pay tells the app's server (the stub server's /wechat/transfer-confirm), then WeChat answers the
 * app the same way. Other requests are refused.
 */
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.utils.ILog
import com.vellerio.wordbuddy.data.WordBuddyApi
import java.net.URLDecoder
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

object WXAPIFactory {
    /** The WeChat account signed in on this device (its openid). */
    @JvmStatic var openId = "o-device-wechat-user"

    /** The user backs out of the next sign-in or transfer request. */
    @JvmStatic var cancelNext = false

    @JvmStatic fun createWXAPI(context: Context, appId: String?): IWXAPI = createWXAPI(context, appId, false)

    @JvmStatic fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI =
        createWXAPI(context, appId, checkSignature, 0)

    @JvmStatic fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean, launchMode: Int): IWXAPI =
        WeChatApp(context.applicationContext)

    private class WeChatApp(private val context: Context) : IWXAPI {
        override fun registerApp(appId: String?) = true
        override fun registerApp(appId: String?, flags: Long) = true
        override fun unregisterApp() = Unit
        override fun isWXAppInstalled() = true
        override fun getWXAppSupportAPI() = 0x28003400
        override fun openWXApp() = true
        override fun sendResp(resp: BaseResp?) = false
        override fun detach() = Unit
        override fun setLogImpl(log: ILog?) = Unit

        override fun sendReq(req: BaseReq?, callback: SendReqCallback?): Boolean =
            sendReq(req).also { callback?.onSendFinish(it) }

        override fun sendReq(req: BaseReq?): Boolean {
            if (req is WXOpenBusinessView.Req && req.businessType == "requestMerchantTransfer") return confirmTransfer(req)
            if (req !is SendAuth.Req) return false
            val code = if (cancelNext) null else "$openId.${UUID.randomUUID()}"
            val resp = SendAuth.Resp().apply {
                errCode = if (cancelNext) BaseResp.ErrCode.ERR_USER_CANCEL else BaseResp.ErrCode.ERR_OK
                this.code = code
                state = req.state
            }
            cancelNext = false
            answer(resp)
            return true
        }

        private fun confirmTransfer(req: WXOpenBusinessView.Req): Boolean {
            val cancelled = cancelNext
            cancelNext = false
            val pkg = URLDecoder.decode(req.query.substringAfter("package=").substringBefore('&'), "UTF-8")
            thread {
                if (!cancelled) {
                    runCatching { WordBuddyApi().request("POST", "/wechat/transfer-confirm", null, JSONObject().put("package", pkg)) }
                }
                answer(WXOpenBusinessView.Resp().apply {
                    errCode = if (cancelled) BaseResp.ErrCode.ERR_USER_CANCEL else BaseResp.ErrCode.ERR_OK
                    businessType = req.businessType
                    // A backed-out transfer carries its error code alone.
                    if (!cancelled) extMsg = JSONObject().put("result", "success").toString()
                })
            }
            return true
        }

        /** WeChat hands its answer to the app's WXEntryActivity. */
        private fun answer(resp: BaseResp) {
            val extras = Bundle().also { resp.toBundle(it) }
            context.startActivity(
                Intent().setClassName(context.packageName, context.packageName + ".wxapi.WXEntryActivity")
                    .putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

        override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean {
            val extras = intent?.extras ?: return false
            val resp = when (extras.getInt("_wxapi_command_type")) {
                ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Resp(extras)
                ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW -> WXOpenBusinessView.Resp(extras)
                else -> return false
            }
            handler?.onResp(resp)
            return true
        }
    }
}
