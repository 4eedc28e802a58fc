package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

/** 题干只完整打字和播放一次，之后标记为已就绪。 */
internal suspend fun newsQuestionReady(
    ready: MutableState<Boolean>,
    stem: String,
    audio: AcademyNewsAudio,
    title: String,
    narrator: AcademyNewsNarrator,
    shown: MutableIntState,
) {
    if (!ready.value) {
        // coroutineScope also waits for the speech job. If cancelled, ready stays false and a
        // later call resumes.
        coroutineScope { newsQuestionTyping(this, stem, audio, title, narrator, shown) }
        ready.value = true
    }
}
