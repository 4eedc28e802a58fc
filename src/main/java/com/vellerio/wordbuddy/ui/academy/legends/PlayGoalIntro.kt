/*
 * Plays the goal intro and then fires the completion callback, stopping the narrator however it
 * exits.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.State

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsAudio
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlinx.coroutines.coroutineScope

internal suspend fun playGoalIntro(
        narrator: AcademyNewsNarrator?,
        total: Int,
        examAudio: AcademyNewsAudio?,
        latestComplete: State<() -> Unit>,
) {
        try {
                // ナレーションと表示時間を並行させ、両方が終わってから完了を通知する。
                coroutineScope { goalIntroBody(total, examAudio, narrator) }
                // Runs only after normal completion, reading the State at that moment so the
                // newest callback is used; cancellation skips it.
                latestComplete.value()
        } finally {
                // Runs on cancellation or failure too, so narration never outlives the intro.
                narrator?.stop()
        }
}
