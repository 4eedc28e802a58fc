/*
 * Long-press callback that does nothing; WordRowContent passes it to WordRowBody.
 */
package com.vellerio.wordbuddy.ui.list

internal object NoOpTextLongPress : Function0<Unit> {
    override fun invoke() {}
}
