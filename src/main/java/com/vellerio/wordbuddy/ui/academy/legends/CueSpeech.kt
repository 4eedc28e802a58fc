/*
 * Passes the spoken cue label straight to the narrator's read.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

internal suspend fun cueSpeech(
    narrator: AcademyNewsNarrator,
    cue: String,
) {
    narrator.read(cue)
}
