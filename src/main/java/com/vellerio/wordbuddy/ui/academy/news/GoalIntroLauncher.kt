package com.vellerio.wordbuddy.ui.academy.news

import com.vellerio.wordbuddy.ui.academy.legends.goalIntroDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.GoalIntroLauncher(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator) {
    // Launched as a child so speech runs alongside the fixed goalIntroDuration(3) delay.
    launch { SpeakAndReadTask(audio, narrator) }
    delay(goalIntroDuration(3))
}
