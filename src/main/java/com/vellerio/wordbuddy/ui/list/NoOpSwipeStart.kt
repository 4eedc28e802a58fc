/*
 * Swipe-start callback that ignores the call and changes no state.
 */
package com.vellerio.wordbuddy.ui.list

internal object NoOpSwipeStart : Function0<Unit> {
    override fun invoke() {}
}
