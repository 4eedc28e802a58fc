/*
 * Lets a row slide sideways over a strip of action buttons at its end. One Animatable offset,
 * starting at 0, is shared by three paths. Finger deltas go through snapSwipeOffset. A change of
 * isOpen or of the actions' total width restarts animateSwipeOffset. Releasing the drag decides
 * open or closed from the offset, reports that choice and animates. The strip is composed only
 * while the offset is negative. The single-action form only wraps its arguments into a one-item
 * list.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * A row that slides left to show [rawActions] behind its right edge. [isOpen] is where it rests;
 * a swipe past half the actions' width reports open through [onOpenChange], a shorter one closed.
 * With [canSwipe] false the row does not follow the finger.
 */
@Composable
internal fun SwipeRevealActions(
    isOpen: Boolean,
    canSwipe: Boolean,
    rawActions: List<SwipeAction>,
    onOpenChange: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // Total width of all actions in pixels, summed from their Dp widths; an empty list gives 0,
    // which also makes the open threshold 0. Example: two 72.dp actions at density 2 give 288 px.
    val actionPx = with(LocalDensity.current) { rawActions.fold(0.dp) { sum, a -> sum + a.width }.toPx() }
    // Kept across recompositions with no key, so a changed action width does not reset the current
    // slide.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val currentOnOpenChange = rememberUpdatedState(onOpenChange)
    // Restarts, cancelling the previous run, whenever the resting state or the actions' width
    // changes, so an outside close or open moves the row.
    LaunchedEffect(isOpen, actionPx) { animateSwipeOffset(offsetX, isOpen, actionPx) }
    // Minimum intrinsic height lets the action strip's fillMaxHeight match the height of the row
    // content.
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // The actions are laid out only while the row is moved off them.
        if (offsetX.value < 0f) {
            Row(Modifier.align(Alignment.CenterEnd).fillMaxHeight()) {
                rawActions.forEach { action ->
                    Box(
                        Modifier.width(action.width).fillMaxHeight().background(action.color).clickable(onClick = action.onClick),
                        contentAlignment = Alignment.Center,
                    ) { action.content() }
                }
            }
        }
        // The offset lambda reads the Animatable while placing the row, not while composing it.
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta -> scope.launch { snapSwipeOffset(offsetX, delta, actionPx) } },
                    orientation = Orientation.Horizontal,
                    enabled = canSwipe,
                    onDragStopped = {
                        val open = offsetX.value < -actionPx / 2f
                        currentOnOpenChange.value(open)
                        animateSwipeOffset(offsetX, open, actionPx)
                    },
                ),
        ) { content() }
    }
}

/** [SwipeRevealActions] with one action of [actionWidth] in [actionColor], showing [icon]. */
@Composable
internal fun SwipeRevealAction(
    isOpen: Boolean,
    enabled: Boolean,
    actionWidth: Dp,
    actionColor: Color,
    onOpenChange: (Boolean) -> Unit,
    onAction: () -> Unit,
    icon: @Composable () -> Unit,
    content: @Composable () -> Unit,
) = SwipeRevealActions(isOpen, enabled, listOf(SwipeAction(actionWidth, actionColor, onAction, icon)), onOpenChange, content)
