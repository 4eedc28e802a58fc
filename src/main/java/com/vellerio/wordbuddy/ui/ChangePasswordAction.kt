/*
 * Function value for VocabViewModel.changePassword that takes the current, new and confirmation
 * passwords plus a callback for the outcome.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

internal class ChangePasswordAction(private val viewModel: VocabViewModel) : (String, String, String, (Result<Unit>) -> Unit) -> Unit {
    /**
     * All three parameters are Strings, so swapping them would still compile.
     */
    override fun invoke(currentPassword: String, newPassword: String, confirmPassword: String, callback: (Result<Unit>) -> Unit) = viewModel.changePassword(currentPassword, newPassword, confirmPassword, callback)
}
