/*
 * Function value that wraps the view model's `requestAlipayAuthInfo`, and its String outcome,
 * success or failure, reaches the caller via the callback.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

/** Named bridge for `requestAlipayAuthInfo`. */
class RequestAlipayAuthInfoRef(private val viewModel: VocabViewModel) :
    ((Result<String>) -> Unit) -> Unit {
    override fun invoke(callback: (Result<String>) -> Unit) =
        viewModel.requestAlipayAuthInfo(callback)
}
