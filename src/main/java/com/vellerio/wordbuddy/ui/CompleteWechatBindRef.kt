/*
 * Exposes the view model's `completeWechatBind` as a function value, passing the code and the
 * callback through unchanged.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

/** Named bridge for `completeWechatBind`. */
class CompleteWechatBindRef(private val viewModel: VocabViewModel) :
    (String, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(code: String, callback: (Result<Unit>) -> Unit) =
        viewModel.completeWechatBind(code, callback)
}
