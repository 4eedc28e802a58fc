/*
 * Swipe-end callback that ignores the call and changes no state.
 */
package com.vellerio.wordbuddy.ui.list

internal object NoOpSwipeEnd : Function0<Unit> {
    override fun invoke() {}
}
