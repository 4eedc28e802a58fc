/*
 * A no-argument callback that, when invoked, writes the captured channel's id into the shared
 * selected-channel state.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.data.WithdrawChannel

private class SelectChannelAction(private val item: WithdrawChannel, private val channelState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        channelState.value = item.id
    }
}
