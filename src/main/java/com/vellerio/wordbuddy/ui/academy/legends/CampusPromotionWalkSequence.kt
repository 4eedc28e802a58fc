/*
 * Runs the promotion walk: it types the caption, moves progress to halfway, plays a stamp with a
 * flash, then moves progress to the end. The walking flag is true only while progress animates.
 * After a one-second pause it calls whichever callback the State holds at that moment.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.animation.ValueAnimator

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

private suspend fun campusPromotionWalkSequence(
    progress: Animatable<Float, AnimationVector1D>,
    flash: Animatable<Float, AnimationVector1D>,
    destination: String,
    sounds: CampusAnswerSounds,
    caption: MutableState<String>,
    walking: MutableState<Boolean>,
    latestComplete: State<() -> Unit>,
) {
    // Resetting first makes each run start from an empty caption with zero progress and flash.
    caption.value = ""
    progress.snapTo(0f)
    flash.snapTo(0f)
    // With system animations disabled, jump straight to the final state.
    if (!ValueAnimator.areAnimatorsEnabled()) {
        caption.value = "\u5347\u5165$destination"
        progress.snapTo(1f)
    } else {
        typePromotionLine("\u5347\u5165$destination", sounds, 70L) { caption.value = it }
        walking.value = true
        progress.animateTo(0.5f, tween(1550, easing = LinearEasing))
        walking.value = false
        sounds.stamp()
        flash.animateTo(0.7f, tween(60))
        flash.animateTo(0f, tween(190))
        delay(100)
        walking.value = true
        progress.animateTo(1f, tween(1350, easing = LinearEasing))
        walking.value = false
    }
    // The one-second pause also runs when animations are disabled.
    delay(1_000)
    latestComplete.value.invoke()
}
