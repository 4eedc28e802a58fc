package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vellerio.wordbuddy.data.academy.AcademyClient
import com.vellerio.wordbuddy.data.academy.CampusScores
import kotlinx.coroutines.CancellationException

@Composable
private fun NewsGame(scores: CampusScores, onResult: (Int, Int, Int) -> Unit) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val client = remember(context) { AcademyClient.get(context) }
    LaunchedEffect(scores) { scores.refresh() }
    /*
     * 旁白与音频只随 context 创建；重试只重置题目加载、进度和答案，
     * 不会重新创建它们。
     */
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    val audio = remember(context) { AcademyNewsAudio(context) }
    val scope = rememberCoroutineScope()
    // Incrementing this is the only reset: load, question index, answers, run id and the loading
    // effect are all keyed on it, so a retry starts a fresh round.
    val retryStep = remember { mutableIntStateOf(0) }
    // A new run id per retry, so each round's answers are submitted under their own id.
    val runId = remember(retryStep.intValue) { client.newRunId() }
    val titleCompleted = rememberSaveable {
        mutableStateOf(false)
    }
    // Plain remember, not keyed on retryStep: a retry skips the opening, but it replays if the
    // state is recreated, unlike titleCompleted.
    val showOpening = remember { mutableStateOf(true) }
    val load = remember(retryStep.intValue) {
        mutableStateOf<NewsLoad>(NewsLoad.Loading)
    }
    val questionIndex = remember(retryStep.intValue) { mutableIntStateOf(0) }
    val answers = remember(retryStep.intValue) {
        mutableStateOf<List<NewsAnswer>>(emptyList())
    }
    // Sum of per-answer points; answers worth 10, 0 and 5 give 15.
    val localScore = answers.value.sumOf { it.points }
    /* 离开组合时由这个 DisposableEffect 处理旁白和音效的清理。 */
    DisposableEffect(audio, narrator) {
        narratorEffect(narrator, audio, this)
    }
    /* 标题完成状态由 rememberSaveable 保存；标题流程只在 RESUMED 期间运行。 */
    LaunchedEffect(lifecycle, audio, titleCompleted.value) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            titleCompleteLoop(audio, narrator, titleCompleted)
        }
    }
    LaunchedEffect(retryStep.intValue) {
        try {
            val questions = client.newsQuestions()
            load.value =
                /*
                 * 仅当返回正好 3 道题才开始比赛；空列表显示题目不足，其余数量按失败处理。
                 */
                when {
                    questions.isEmpty() -> NewsLoad.Insufficient
                    questions.size == 3 ->
                        NewsLoad.Ready(questions)
                    else -> NewsLoad.Failed
                }
        } catch (error: CancellationException) {
            /*
             * LaunchedEffect 离开组合或因重试重启时会取消加载 coroutine。
             * 取消必须继续向上传播，不能被下面的通用 Exception 分支显示为失败。
             */
            throw error
        } catch (_: Exception) {
            load.value = NewsLoad.Failed
        }
    }
    /* 依次显示标题、开场、加载状态、题目和结果。 */
    Box(Modifier.fillMaxSize()) {
        when {
            !titleCompleted.value -> AcademyBreakTitle(
                audio = audio,
                onCompleted = { titleCompleted.value = true },
            )
            showOpening.value -> NewsOpening(
                audio = audio,
                onDone = { showOpening.value = false },
            )
            else -> when (val current = load.value) {
                // Retry is also offered while still loading; bumping retryStep restarts the
                // loading effect, which cancels the pending request.
                NewsLoad.Loading, NewsLoad.Insufficient, NewsLoad.Failed -> NewsLoadScene(
                    load = current,
                    onRetry = { retryStep.intValue++ },
                    onLeave = { onResult(0, 0, 0) },
                )
                is NewsLoad.Ready -> {
                    // Ready always holds exactly three questions, so index 3 yields null and
                    // switches to the result.
                    val currentQuestion =
                        current.questions.getOrNull(questionIndex.intValue)
                    // Keys on the round, question index and question id give each question and the
                    // result their own fresh remembered state.
                    if (currentQuestion == null) key(retryStep.intValue) {
                        NewsResult(
                            answers = answers.value,
                            localScore = localScore,
                            audio = audio,
                            onContinue = {
                                onResult(
                                    localScore,
                                    answers.value.count { it.points > 0 },
                                    answers.value.size,
                                )
                            },
                        )
                    }
                    else key(retryStep.intValue, questionIndex.intValue, currentQuestion.id) {
                        NewsQuestion(
                            question = currentQuestion,
                            index = questionIndex.intValue,
                            answers = answers.value,
                            localScore = localScore,
                            narrator = narrator,
                            audio = audio,
                            onAnswer = { picked ->
                                scope.answerQuestion(
                                    question = currentQuestion,
                                    answers = answers,
                                    questionIndex = questionIndex,
                                    scores = scores,
                                    runId = runId,
                                    context = context,
                                    answer = picked,
                                )
                            },
                            onAdvance = { questionIndex.intValue++ },
                        )
                    }
                }
            }
        }
    }
}
