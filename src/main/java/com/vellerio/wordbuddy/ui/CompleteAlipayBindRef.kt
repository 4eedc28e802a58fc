/*
 * Exposes the view model's `completeAlipayBind` as a function value that takes an auth code and a
 * result callback.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

/** Named bridge for `completeAlipayBind`. */
class CompleteAlipayBindRef(private val viewModel: VocabViewModel) :
    (String, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(authCode: String, callback: (Result<Unit>) -> Unit) =
        viewModel.completeAlipayBind(authCode, callback)
}
