/*
 * Moves a horizontal swipe offset between closed at 0 and open at -actionPx, either animating over
 * 180 ms or snapping by a drag delta.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    open: Boolean,
    actionPx: Float,
) {
    offsetX.animateTo(if (open) -actionPx else 0f, tween(durationMillis = 180))
}

internal suspend fun snapSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    delta: Float,
    actionPx: Float,
) {
    // For example, with actionPx 120, value -100 and delta -50, the sum -150 is clamped to -120.
    offsetX.snapTo((offsetX.value + delta).coerceIn(-actionPx, 0f))
}
