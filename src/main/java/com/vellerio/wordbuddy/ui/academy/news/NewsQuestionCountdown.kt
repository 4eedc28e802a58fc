package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 答完展示答案，停留 reveal 毫秒；选了答案时同时把剩余的 lit 逐个消掉。 */
internal suspend fun newsQuestionCountdown(
    scope: CoroutineScope,
    answer: NewsAnswer,
    reveal: Long,
    lit: MutableIntState,
    audio: AcademyNewsAudio,
) {
    if (answer.choice != null) {
        // Launched rather than awaited, so the blink plays during the reveal delay instead of
        // extending it.
        scope.launch { newsQuestionBlink(lit, audio) }
    }
    delay(reveal)
}
