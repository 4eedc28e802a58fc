package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A notebook chip held by a long press: the chip's [item] as laid out when pressed, where the press
 * began ([start]) and where the pointer is now. It is [sorting] once it moved past the touch slop.
 */
data class NotebookDrag(
    val item: LazyListItemInfo,
    val start: Offset,
    val position: Offset = start,
    val sorting: Boolean = false,
) {
    /** Whether the chip left its place; a press released unmoved asks to delete the notebook. */
    val moved: Boolean get() = sorting

    fun moveTo(to: Offset, touchSlop: Float): NotebookDrag =
        copy(position = to, sorting = sorting || (to - start).getDistance() > touchSlop)
}

/** Where a dragged notebook would land: its new [index] and the x of the insertion line. */
internal data class NotebookDropSlot(val index: Int, val markerX: Float)

/** [x] in the list's logical direction: mirrored when the layout runs right to left. */
internal fun PointerInputScope.logicalX(rtl: Boolean, x: Float): Float = if (rtl) size.width - x else x
