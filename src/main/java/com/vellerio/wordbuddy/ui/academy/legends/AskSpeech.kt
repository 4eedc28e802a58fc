/*
 * Hands the question text to the narrator's suspending read call.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

internal suspend fun askSpeech(
    narrator: AcademyNewsNarrator,
    ask: String,
) {
    narrator.read(ask)
}
