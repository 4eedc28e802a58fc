package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

private suspend fun GoalIntroCoroutine(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator, goalIntro: MutableState<Boolean>) {
    // Waits for both the delay and the launched speech; cancellation skips clearing goalIntro.
    coroutineScope { GoalIntroLauncher(audio, narrator) }
    goalIntro.value = false
}
