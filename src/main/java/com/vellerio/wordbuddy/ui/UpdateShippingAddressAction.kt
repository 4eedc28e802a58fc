/*
 * Forwards the recipient name, phone and address with a result callback to
 * VocabViewModel.updateShippingAddress as one function value.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

internal class UpdateShippingAddressAction(private val viewModel: VocabViewModel) : (String, String, String, (Result<Unit>) -> Unit) -> Unit {
    /**
     * All three parameters are Strings, so their order must match updateShippingAddress.
     */
    override fun invoke(recipientName: String, phone: String, address: String, callback: (Result<Unit>) -> Unit) = viewModel.updateShippingAddress(recipientName, phone, address, callback)
}
