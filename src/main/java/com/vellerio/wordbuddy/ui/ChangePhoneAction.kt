/*
 * Function value that forwards its arguments to VocabViewModel.changePhone.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

internal class ChangePhoneAction(private val viewModel: VocabViewModel) : (String, String, String, (Result<Unit>) -> Unit) -> Unit {
    /**
     * All three parameters are Strings, so a swapped order still compiles; keep it matching
     * changePhone.
     */
    override fun invoke(newPhone: String, code: String, logoutDevices: String, callback: (Result<Unit>) -> Unit) = viewModel.changePhone(newPhone, code, logoutDevices, callback)
}
