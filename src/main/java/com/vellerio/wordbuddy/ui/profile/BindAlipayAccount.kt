/*
 * Runs Alipay authorization, then stops on cancel or error, or passes the auth code to the
 * caller's bind callback, whose Result sets the final toast. Each path that ends here clears
 * alipayBindingState.
 */
package com.vellerio.wordbuddy.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.pay.AlipayPayHelper
import kotlinx.coroutines.CancellationException

// Runs Alipay authorization and hands a non-blank auth code on to complete the binding.
internal suspend fun bindAlipayAccount(
    context: Context,
    onCompleteAlipayBind: (String, (Result<Unit>) -> Unit) -> Unit,
    activity: Activity,
    authInfo: String,
    alipayBindingState: MutableState<Boolean>
) {
    // Exceptions thrown by auth land in onFailure, while a returned result, even a failed one,
    // lands in onSuccess.
    runCatching { AlipayPayHelper.auth(activity, authInfo) }
        .onSuccess { result ->
            val authCode = result.authCode
            when {
                // Cancellation is checked first, so a cancelled result is never bound even if it
                // carries an auth code.
                result.cancelled -> {
                    alipayBindingState.value = false
                    Toast.makeText(context, "已取消绑定", Toast.LENGTH_SHORT).show()
                }

                // The binding flag stays true until the callback reports back with its Result.
                !authCode.isNullOrBlank() -> {
                    onCompleteAlipayBind.invoke(authCode) { result ->
                        handleAlipayBindResult(alipayBindingState, context, result)
                    }
                }

                else -> {
                    alipayBindingState.value = false
                    Toast.makeText(
                        context,
                        result.memo.ifBlank { "支付宝授权失败" },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        .onFailure { throwable ->
            alipayBindingState.value = false
            // Rethrowing keeps coroutine cancellation working, since runCatching would otherwise
            // swallow it; the flag is already reset.
            if (throwable is CancellationException) throw throwable
            Toast.makeText(context, throwable.message ?: "调起支付宝失败", Toast.LENGTH_SHORT).show()
        }
}

private fun handleAlipayBindResult(
    alipayBindingState: MutableState<Boolean>,
    context: Context,
    result: Result<Unit>
) {
    // The flag is reset before either toast, so it clears on success and failure alike.
    alipayBindingState.value = false
    result.onSuccess {
        Toast.makeText(context, "支付宝已绑定", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { throwable ->
        Toast.makeText(context, throwable.message ?: "绑定失败", Toast.LENGTH_SHORT).show()
    }
}
