/*
 * Wraps a VocabViewModel as a four-argument function value, so password changes can be passed
 * around like a plain lambda.
 */
package com.vellerio.wordbuddy.ui

/** References [VocabViewModel.changePassword]. */
internal class ChangePasswordRef(private val receiver: VocabViewModel) : Function4<String, String, String, (Result<Unit>) -> Unit, Unit> {
    /**
     * The result comes back only through the callback; the three strings are forwarded unchanged
     * and in order.
     */
    override fun invoke(
        current: String,
        new: String,
        confirm: String,
        callback: (Result<Unit>) -> Unit,
    ) = receiver.changePassword(current, new, confirm, callback)
}
