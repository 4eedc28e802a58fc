package com.vellerio.wordbuddy.pay

import android.app.Activity
import com.alipay.sdk.app.AuthTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's side of the Alipay SDK: whether the Alipay app is there, and its authorisation. */
object AlipayPayHelper {
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    /** The Alipay app's answer: the user backed out, or an auth code, or neither and the SDK's memo. */
    data class AuthResult(val cancelled: Boolean, val authCode: String?, val memo: String)

    fun isInstalled(activity: Activity): Boolean =
        runCatching { activity.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0) }.isSuccess

    /** Runs the SDK's authorisation, which blocks while the Alipay app is open, off the main thread. */
    suspend fun auth(activity: Activity, authInfo: String): AuthResult = withContext(Dispatchers.IO) {
        val answer = AuthTask(activity).authV2(authInfo, true)
        val status = answer["resultStatus"].orEmpty()
        // The result is "key=value&key=value…"; older SDKs quote the values.
        val fields = answer["result"].orEmpty().split('&').associate {
            it.substringBefore('=') to it.substringAfter('=', "").trim('"')
        }
        AuthResult(
            cancelled = status == "6001",
            authCode = fields["auth_code"].takeIf { status == "9000" && fields["result_code"] == "200" },
            memo = answer["memo"].orEmpty(),
        )
    }
}
