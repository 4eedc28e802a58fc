package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** 等 500ms 后把 lit 逐个减到 0，每一下都响一声。 */
internal suspend fun newsQuestionBlink(
    lit: MutableIntState,
    audio: AcademyNewsAudio,
) {
    delay(500)
    val count = lit.intValue
    repeat(count) { index ->
        lit.intValue -= 1
        // push runs from 0 to 1 across the steps. The coerce avoids dividing by zero when count is
        // 1.
        val push = index / (count - 1).coerceAtLeast(1).toFloat()
        // tick 参数从 1.15 升到 2.0，间隔从 100ms 缩到 55ms。
        audio.tick(0.85f * push + 1.15f)
        delay(100L - (45f * push).toLong())
    }
}
