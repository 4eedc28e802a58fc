/*
 * Starts speaking the cue in a child coroutine and returns after 550 ms, without waiting for the
 * speech itself.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.cueLaunch(
    narrator: AcademyNewsNarrator,
    cue: String,
) {
    launch { cueSpeech(narrator, cue) }
    delay(550L)
}
