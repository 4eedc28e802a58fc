package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/** 题干打字机：语音与打字同时开始；打完后还要等语音结束。 */
internal suspend fun newsQuestionTyping(
    scope: CoroutineScope,
    stem: String,
    audio: AcademyNewsAudio,
    title: String,
    narrator: AcademyNewsNarrator,
    shown: MutableIntState,
) {
    val speech = scope.async { newsQuestionSpeech(title, stem, audio, narrator) }
    delay(420)
    // 字越多打得越快，短句不至于显得磨蹭。
    val step = (1900L / stem.length.coerceAtLeast(1)).coerceIn(13L, 52L)
    // Starts from shown's current value rather than zero, so a restarted run continues typing.
    for (counted in shown.value until stem.length) {
        shown.intValue = counted + 1
        if (!stem[counted].isWhitespace()) audio.type()
        delay(step)
    }
    speech.await()
}
