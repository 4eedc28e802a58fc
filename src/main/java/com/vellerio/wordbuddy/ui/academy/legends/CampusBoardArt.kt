package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Settles the chapter map's fly-in offset at zero over 550 ms. */
internal suspend fun flyIn(animation: Animatable<Float, AnimationVector1D>) {
    // Suspends until the offset reaches zero, or until another animation cancels it.
    animation.animateTo(0f, tween(durationMillis = 550))
}
