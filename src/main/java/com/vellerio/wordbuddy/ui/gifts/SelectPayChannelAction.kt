/*
 * A callable that sets the shared payment-channel state to one fixed channel id, so repeated calls
 * leave the state unchanged.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.runtime.MutableState

internal class SelectPayChannelAction(
    private val id: String,
    private val payChannelState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        payChannelState.value = id
    }
}
