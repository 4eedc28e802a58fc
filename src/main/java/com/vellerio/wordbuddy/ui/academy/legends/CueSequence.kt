/*
 * Runs one question's intro: shows and speaks the cue, hides it, reveals and speaks the question,
 * sets prepared, then suspends until cancelled.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope

internal suspend fun cueSequence(
    number: Int,
    total: Int,
    showCue: MutableState<Boolean>,
    narrator: AcademyNewsNarrator,
    paper: CampusPaper,
    ask: String,
    shown: MutableIntState,
    prepared: MutableState<Boolean>,
) {
    val cue = if (number == total) "最后一题" else "问题$number"
    showCue.value = true
    // The coroutineScope waits for both the 550 ms pause and the cue speech before the cue is
    // hidden.
    coroutineScope { cueLaunch(narrator, cue) }
    showCue.value = false
    coroutineScope { askReveal(paper, ask, narrator, shown) }
    prepared.value = true
    awaitCancellation()
}
