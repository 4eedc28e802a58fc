package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fades the stamp in while it briefly shrinks and springs back. */
internal suspend fun CoroutineScope.animateNewsStamp(
    scale: Animatable<Float, AnimationVector1D>,
    fade: Animatable<Float, AnimationVector1D>,
) {
    // The fade runs in its own coroutine alongside the shrink and finishes at 50 ms, well before
    // the 200 ms shrink-and-return ends.
    launch { fade.animateTo(1f, tween(50)) }
    scale.animateTo(0.95f, tween(120))
    scale.animateTo(1f, tween(80))
}
