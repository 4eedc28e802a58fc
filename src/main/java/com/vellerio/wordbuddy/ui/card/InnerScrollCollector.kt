/*
 * Turns a Boolean flow into callbacks by passing each emitted value unchanged to
 * onInnerScrollChange.
 */
package com.vellerio.wordbuddy.ui.card

import kotlinx.coroutines.flow.FlowCollector

internal class InnerScrollCollector(
    private val onInnerScrollChange: (Boolean) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onInnerScrollChange(value)
    }
}
