package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Long-press-and-drag reordering of a lazy list's rows. While a row is held it follows the finger;
 * each time its middle crosses another row, [onMove] is told (from, to) and the row takes that place.
 */
internal class DragDropState(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val onMove: (Int, Int) -> Unit,
) {
    /** The index of the held row, or null. */
    var draggingItemIndex by mutableStateOf<Int?>(null)
        private set
    private var dragDelta by mutableFloatStateOf(0f)
    private var initialOffset = 0

    private val draggingItem get() = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == draggingItemIndex }

    /** How far the held row is drawn from its laid-out place. */
    val draggingItemOffset: Float get() = draggingItem?.let { initialOffset + dragDelta - it.offset } ?: 0f

    fun onDragStart(at: Offset) {
        listState.layoutInfo.visibleItemsInfo.firstOrNull { at.y.toInt() in it.offset..(it.offset + it.size) }?.let {
            draggingItemIndex = it.index
            initialOffset = it.offset
        }
    }

    fun onDrag(by: Offset) {
        dragDelta += by.y
        val held = draggingItem ?: return
        val middle = held.offset + draggingItemOffset + held.size / 2f
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull {
            middle.toInt() in it.offset..(it.offset + it.size) && it.index != held.index
        } ?: return
        // Keeps the list from jumping when the first visible row is the one moved.
        if (held.index == listState.firstVisibleItemIndex || target.index == listState.firstVisibleItemIndex) {
            scope.launch { listState.scrollToItem(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) }
        }
        onMove(held.index, target.index)
        draggingItemIndex = target.index
    }

    fun onDragEnd() {
        draggingItemIndex = null
        dragDelta = 0f
        initialOffset = 0
    }
}

/** The list modifier that turns a long press and drag on a row into [state]'s reordering. */
internal fun Modifier.dragContainer(state: DragDropState): Modifier = pointerInput(state) {
    detectDragGesturesAfterLongPress(
        onDragStart = { state.onDragStart(it) },
        onDrag = { change, by -> change.consume(); state.onDrag(by) },
        onDragEnd = { state.onDragEnd() },
        onDragCancel = { state.onDragEnd() },
    )
}

/** A row of a reorderable list: drawn above the others and following the finger while held. */
@Composable
internal fun LazyItemScope.DraggableItem(
    dragDropState: DragDropState,
    index: Int,
    content: @Composable BoxScope.(isDragging: Boolean) -> Unit,
) {
    val dragging = index == dragDropState.draggingItemIndex
    val modifier = if (dragging) {
        Modifier.zIndex(1f).graphicsLayer { translationY = dragDropState.draggingItemOffset }
    } else {
        Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null)
    }
    Box(modifier) { content(dragging) }
}
