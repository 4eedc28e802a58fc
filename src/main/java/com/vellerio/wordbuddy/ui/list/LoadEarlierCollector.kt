package com.vellerio.wordbuddy.ui.list

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Calls the load-earlier callback when the list reaches the top, at most once per visit to the top.
internal class LoadEarlierCollector(
    private val leftTop: Ref.BooleanRef,
    private val primed: Ref.BooleanRef,
    private val loadEarlierState: androidx.compose.runtime.State<() -> Unit>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (first, last) = value
        // A last index of zero or less means an empty list; clearing both flags lets the next
        // filled list fire again.
        if (last <= 0) {
            leftTop.element = false
            primed.element = false
            return
        }
        if (first > 0) {
            leftTop.element = true
            return
        }
        // Already fired and not scrolled off the top since, so skip.
        if (primed.element && !leftTop.element) return
        primed.element = true
        leftTop.element = false
        loadEarlierState.value()
    }
}
