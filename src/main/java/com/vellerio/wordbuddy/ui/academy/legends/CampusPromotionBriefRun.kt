/*
 * Drives the promotion brief as one suspending sequence: a hand-stamp animation on two
 * Animatables, then spoken and typed lines written into caption. Whether onGraduation is null
 * picks both the lines and the ending, which is either the ready flag or the graduation callback.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Plays the stamp animation, then narrates and types each line before marking the brief ready
// or handing over to the graduation callback.
internal suspend fun CoroutineScope.campusPromotionBriefRun(
    handY: Animatable<Float, AnimationVector1D>,
    seal: Animatable<Float, AnimationVector1D>,
    sounds: CampusAnswerSounds,
    onGraduation: (() -> Unit)?,
    narrator: AcademyNewsNarrator,
    caption: MutableState<String>,
    ready: MutableState<Boolean>,
    latestGraduation: State<(() -> Unit)?>,
) {
    // Snapping first makes every run restart with the hand above view and the seal hidden.
    handY.snapTo(-160f)
    seal.snapTo(0f)
    handY.animateTo(112f, tween(280))
    delay(120)
    handY.animateTo(182f, tween(70))
    sounds.stamp()
    seal.animateTo(1f, tween(80))
    delay(80)
    handY.animateTo(-160f, tween(280))
    delay(750)
    seal.animateTo(0f, tween(180))
    val lines = if (onGraduation == null) {
        listOf("祝贺你升学考试合格！", "请选择你的合格贺礼。")
    } else {
        listOf("祝贺你毕业考试合格！")
    }
    lines.forEach { line ->
        coroutineScope {
            launch { narrator.read(line) }
            typePromotionLine(line, sounds) { caption.value = it }
        }
        delay(300)
    }
    // Invokes the callback read from latestGraduation at this point, not the onGraduation
    // parameter captured at the start.
    if (onGraduation == null) ready.value = true else latestGraduation.value?.invoke()
}
