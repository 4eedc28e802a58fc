/*
 * Asks VocabViewModel.sendChangePhoneCode for a new number; the callback receives a String result
 * or a failure.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

internal class SendChangePhoneCodeAction(private val viewModel: VocabViewModel) : (String, (Result<String>) -> Unit) -> Unit {
    override fun invoke(newPhone: String, callback: (Result<String>) -> Unit) = viewModel.sendChangePhoneCode(newPhone, callback)
}
