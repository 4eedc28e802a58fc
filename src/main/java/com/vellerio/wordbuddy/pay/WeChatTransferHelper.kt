/*
 * Opens WeChat's merchant transfer confirmation and returns its outcome through a
 * CompletableDeferred. open checks setup, installation and the supported API level, sends a
 * WXOpenBusinessView request and stores the deferred in pending. deliver then takes and clears
 * that deferred and completes it with a WeChatTransferLaunch holding "success", "cancel", "fail"
 * or the JSON result. Failed checks or a failed send complete the deferred with an exception.
 */
package com.vellerio.wordbuddy.pay

import android.content.Context
import com.vellerio.wordbuddy.auth.WeChatAuth
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import java.net.URLEncoder

object WeChatTransferHelper {
    /**
     * Lowest wxAppSupportAPI at which open sends the request; a lower value fails the deferred.
     */
    private const val MIN_WECHAT_SUPPORT = 671100211

    /**
     * Volatile so the deferred stored by open is visible to whichever thread calls deliver.
     */
    @Volatile
    private var pending: CompletableDeferred<WeChatTransferLaunch>? = null

    fun open(
        context: Context,
        mchId: String,
        appId: String,
        packageInfo: String,
    ): CompletableDeferred<WeChatTransferLaunch> {
        // Cancels any earlier unanswered request so only the newest caller gets the next response.
        pending?.cancel()
        val deferred = CompletableDeferred<WeChatTransferLaunch>()
        pending = deferred

        if (!WeChatAuth.isConfigured()) {
            deferred.completeExceptionally(IllegalStateException("微信尚未配置"))
            return deferred
        }
        val api = WeChatAuth.api(context)
        if (!api.isWXAppInstalled) {
            pending = null
            deferred.completeExceptionally(IllegalStateException("请先安装微信"))
            return deferred
        }
        if (api.wxAppSupportAPI < MIN_WECHAT_SUPPORT) {
            pending = null
            deferred.completeExceptionally(IllegalStateException("请将微信升级到最新版本后再确认收款"))
            return deferred
        }

        val req = WXOpenBusinessView.Req().apply {
            businessType = "requestMerchantTransfer"
            // Values are URL-encoded in UTF-8 so an & or = inside packageInfo cannot split the
            // query.
            query = "mchId=${encode(mchId)}&appId=${encode(appId)}&package=${encode(packageInfo)}"
        }
        if (!api.sendReq(req)) {
            pending = null
            deferred.completeExceptionally(IllegalStateException("无法打开微信确认收款"))
        }
        return deferred
    }

    fun deliver(resp: WXOpenBusinessView.Resp?) {
        // With nothing pending the response is dropped, and clearing pending first makes a
        // repeated delivery a no-op.
        val deferred = pending ?: return
        pending = null
        if (resp == null || resp.businessType != "requestMerchantTransfer") {
            deferred.complete(WeChatTransferLaunch("fail"))
            return
        }

        // A cancel or an error code ends the transfer as "cancel" or "fail". On ERR_OK, a blank
        // extMsg, a missing "result" or unparsable JSON all count as "success".
        val result = if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "cancel" else "fail"
        } else runCatching {
            val extMsg = resp.extMsg.orEmpty()
            if (extMsg.isBlank()) "success" else JSONObject(extMsg).optString("result").ifBlank { "success" }
        }.getOrDefault("success")
        deferred.complete(WeChatTransferLaunch(result))
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())
}
