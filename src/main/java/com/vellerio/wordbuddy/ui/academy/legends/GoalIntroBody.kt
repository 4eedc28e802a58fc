/*
 * Runs the goal narration as a child coroutine while waiting out goalIntroDuration(total). An
 * enclosing coroutineScope therefore returns only after both finish.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsAudio
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.goalIntroBody(
        total: Int,
        examAudio: AcademyNewsAudio?,
        narrator: AcademyNewsNarrator?,
) {
        launch { speakGoalIntro(examAudio, narrator, total) }
        delay(goalIntroDuration(total))
}
