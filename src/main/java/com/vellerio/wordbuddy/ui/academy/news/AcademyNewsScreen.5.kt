package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// One question's screen: it keeps the intro, cue, answer and advance state, and starts the
// effects that drive them while the lifecycle is resumed.
@Composable
private fun NewsQuestion(
    question: AcademyQuestion,
    index: Int,
    answers: List<NewsAnswer>,
    count: Int,
    narrator: AcademyNewsNarrator,
    audio: AcademyNewsAudio,
    onAnswer: (Int) -> Unit,
    onAdvance: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val answer = answers.getOrNull(index)
    val goalIntro = remember { mutableStateOf(index == 0 && answers.isEmpty()) }
    val shown = remember { mutableIntStateOf(0) }
    val ready = remember { mutableStateOf(false) }
    val remaining = remember { mutableLongStateOf(10_000L) }
    val lit = remember { mutableIntStateOf(10) }
    // Presenters alternate: even indexes get Female, odd get Male.
    val presenter = if (index % 2 == 0) NewsPresenter.Female else NewsPresenter.Male
    // Every index from 2 up gets the final-question cue.
    val cue = when (index) { 0 -> "问题一"; 1 -> "问题二"; else -> "最后一题" }
    val prompt = question.prompt
    val titleSize = when {
        prompt.length <= 54 -> 48f
        prompt.length <= 86 -> 40f
        else -> 34f
    }
    // The intro only plays on the first question of a session with no answers yet.
    LaunchedEffect(goalIntro.value, lifecycle) {
        if (!goalIntro.value) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { newsQuestionIntroLoop(audio, narrator, goalIntro) }
    }
    LaunchedEffect(question.id, goalIntro.value, lifecycle) {
        if (goalIntro.value) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // These are reset on every resume, so after a pause the prompt is revealed again from
            // the start and the countdown waits for the cue to finish.
            ready.value = false
            shown.intValue = 0
            narrator.say(stableNewsQuestionCueSpeech(cue, prompt)) { clock ->
                val position = newsSpeechClockPosition(clock)
                // The number of prompt characters shown follows the speech clock.
                shown.intValue = newsDelimitedSpeechEndIndex(prompt, position)
            }
            narrator.awaitIdle()
            // Setting this to true only after the narrator is idle is what starts the countdown
            // effect.
            ready.value = true
        }
    }
    // Counts down until an answer is given; when the time runs out, reports no answer.
    LaunchedEffect(ready.value, answer, lifecycle) {
        // Keyed on answer, so giving an answer cancels the running countdown.
        if (!ready.value || answer != null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            audio.startTimer()
            // Each resume restarts the full 10 s countdown, 100 ticks of 100 ms, rather than
            // continuing from where a pause left it.
            remaining.longValue = 10_000L
            lit.intValue = 10
            while (isActive && remaining.longValue > 0L) {
                delay(100)
                // Derived from the same value stored on the next line.
                lit.intValue = newsRemainingSeconds(
                    newsRemainingMillis(remaining.longValue, 100L),
                )
                remaining.longValue = newsRemainingMillis(remaining.longValue, 100L)
            }
            onAnswer(NoAnswer)
        }
    }
    LaunchedEffect(answer, lifecycle) {
        if (answer == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(220)
            audio.answer(answer)
            lit.intValue = 10
            onAdvance()
        }
    }

    NewsStage(background = { newsQuestionLambda91(count, this) }) {
        newsQuestionLambda103(answers, presenter, answer, question, goalIntro, ready, cue, prompt, titleSize, shown, lit, onAnswer, this)
    }
}
