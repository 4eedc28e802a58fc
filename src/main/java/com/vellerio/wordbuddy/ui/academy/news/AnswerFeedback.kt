package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.coroutineScope

internal suspend fun playAnswerFeedback(
    audio: AcademyNewsAudio,
    answer: NewsAnswer,
    onAdvance: () -> Unit,
    litState: MutableIntState
) {
    // Cuts off any narration first so the result sound does not play over it.
    audio.stopVoice()
    if (answer.choice == null) audio.timeout()
    else if (answer.correct) audio.correct() else audio.wrong()
    // How long the result stays up: longest after a correct answer, shortest after a timeout.
    val hold = when {
        answer.correct -> 2_700L
        answer.choice == null -> 1_300L
        else -> 1_650L
    }
    // coroutineScope returns only when revealAnswer and its child coroutines finish, so onAdvance
    // follows the reveal.
    coroutineScope { revealAnswer(answer, hold, litState, audio) }
    onAdvance()
}
