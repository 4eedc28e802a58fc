/*
 * Runs one long-press drag gesture over a horizontal lazy list of notebooks inside a pointer input
 * block. It finds the pressed item, waits for the long press, and then follows that single
 * pointer, publishing each NotebookDrag to dragState. Callbacks and the notebook list are read
 * through State holders, so the values current at release are used.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

import com.vellerio.wordbuddy.data.Notebook

// Long press on a notebook starts a drag: dropping it after sorting reorders the notebooks,
// releasing it without moving requests deletion of an unlocked notebook.
private suspend fun AwaitPointerEventScope.awaitNotebookDrag(
    pointerInputScope: PointerInputScope,
    listState: LazyListState,
    notebookIds: List<Long>,
    rtl: Boolean,
    dragState: MutableState<NotebookDrag?>,
    haptics: State<HapticFeedback>,
    currentOnReorder: State<(List<Long>) -> Unit>,
    currentNotebooks: State<List<Notebook>>,
    currentOnDelete: State<(Notebook) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downX = pointerInputScope.logicalX(rtl, down.position.x)
    // The press x, passed through logicalX, selects the visible item whose span from offset up to
    // offset plus size contains it; a press in a gap ends the gesture.
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        downX >= item.offset && downX < item.offset + item.size
    } ?: return
    // Ignore items whose layout no longer matches the current notebook order
    if (notebookIds.getOrNull(info.index) != info.key) return
    // This is null when the pointer lifts or is cancelled before the long press fires.
    val longPress = awaitLongPressOrCancellation(down.id) ?: return
    if (longPress.id != down.id) return

    val touchSlop = viewConfiguration.touchSlop
    var drag = NotebookDrag(info, longPress.position)
    dragState.value = drag
    try {
        haptics.value.performHapticFeedback(HapticFeedbackType.LongPress)
        while (true) {
            // The Initial pass sees each event before descendant handlers do, so consuming it here
            // keeps children from reacting to the drag.
            val pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
            val event = pointerEvent.changes.firstOrNull { it.id == longPress.id } ?: return
            if (event.isConsumed) return
            // A second pressed pointer cancels the drag
            if (pointerEvent.changes.any { it.id != longPress.id && it.pressed }) return
            event.consume()
            drag = drag.moveTo(event.position, touchSlop)
            dragState.value = drag
            // The drag is updated before breaking, so the release position is included.
            if (!event.pressed) break
        }
        // This allows a margin of touchSlop above and below the input area.
        val verticallyClose = drag.position.y in
            (-touchSlop)..(size.height + touchSlop)
        if (drag.sorting && verticallyClose) {
            val targetX = pointerInputScope.logicalX(rtl, drag.position.x)
            val target = notebookDropSlot(listState.layoutInfo, info.index, targetX)
                ?.index
            // With ids [10, 20, 30], index 0 and target 2, removing gives [20, 30] and inserting
            // gives [20, 30, 10].
            if (target != null && target != info.index && target in notebookIds.indices) {
                val next = notebookIds.toMutableList()
                val moved = next.removeAt(info.index)
                next.add(target, moved)
                currentOnReorder.value(next)
            }
        } else if (!drag.moved) {
            // The current list is checked again and the id must still match the pressed item's
            // key; locked notebooks are never deleted.
            val notebook = currentNotebooks.value.getOrNull(info.index)
            if (notebook != null && notebook.id == info.key && !notebook.isLocked) {
                currentOnDelete.value(notebook)
            }
        }
    } finally {
        // This runs on every exit, including early returns and cancellation.
        dragState.value = null
    }
}
