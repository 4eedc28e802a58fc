package com.vellerio.wordbuddy.auth

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred

/** The app's side of the WeChat OpenSDK: the app's registration and WeChat sign-in. */
object WeChatAuth {
    /** This build's id on WeChat's open platform; a blank id turns everything WeChat off. */
    private const val APP_ID = "wx7d1c4b9e2a6f3805"

    @Volatile
    private var pendingLogin: CompletableDeferred<SendAuth.Resp>? = null

    fun isConfigured(): Boolean = APP_ID.isNotBlank()

    fun api(context: Context): IWXAPI =
        WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).also { it.registerApp(APP_ID) }

    /**
     * Asks WeChat to authorise a sign-in and waits for its answer, which WeChat hands to the
     * app's wxapi.WXEntryActivity. A newer request cancels an older one still waiting.
     */
    suspend fun authorize(api: IWXAPI): SendAuth.Resp {
        pendingLogin?.cancel()
        val deferred = CompletableDeferred<SendAuth.Resp>()
        pendingLogin = deferred
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wordbuddy_login"
        }
        if (!api.sendReq(req)) {
            pendingLogin = null
            error("无法打开微信")
        }
        return deferred.await()
    }

    /** Hands WeChat's sign-in answer to the waiting request; with none waiting it is dropped. */
    fun deliver(resp: SendAuth.Resp) {
        val deferred = pendingLogin ?: return
        pendingLogin = null
        deferred.complete(resp)
    }
}
