/*
 * Speaks the question in a child coroutine and, only on the Blue paper, raises shown toward the
 * question length.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableIntState

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.askReveal(
    paper: CampusPaper,
    ask: String,
    narrator: AcademyNewsNarrator,
    shown: MutableIntState,
) {
    launch { askSpeech(narrator, ask) }
    if (paper != CampusPaper.Blue) return
    // Reveal the question one character at a time
    for (i in shown.intValue until ask.length) {
        shown.intValue = i + 1
        delay(45)
    }
}
