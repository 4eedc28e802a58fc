/*
 * Sends a password to VocabViewModel.verifyLoginPassword; the callback gets a Result holding Unit
 * on success, or the failure.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

internal class VerifyLoginPasswordAction(private val viewModel: VocabViewModel) : (String, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(password: String, callback: (Result<Unit>) -> Unit) = viewModel.verifyLoginPassword(password, callback)
}
