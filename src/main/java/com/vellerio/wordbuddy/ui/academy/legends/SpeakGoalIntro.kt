/*
 * Speaks the goal requirement using the recorded clip when examAudio exists. Otherwise the
 * narrator reads text containing total, and nothing plays when both are null.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsAudio
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

internal suspend fun speakGoalIntro(
        examAudio: AcademyNewsAudio?,
        narrator: AcademyNewsNarrator?,
        total: Int,
) {
        if (examAudio != null) examAudio.speak(R.raw.academy_campus_graduation_requirement)
        else narrator?.read("解答数 $total 道")
}
