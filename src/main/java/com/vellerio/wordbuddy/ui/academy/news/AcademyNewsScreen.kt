/*
 * Runs a three-question news quiz: after a title and an opening, it fetches questions, asks each
 * with a spoken, phrase-by-phrase prompt and a ten-second countdown, then shows a score tally and
 * a bonus card before reporting the result. AcademyNewsScreen gives the game its own lifecycle
 * owner, so every effect gated on RESUMED pauses while the ranking overlay covers it. NewsGame
 * holds the shared state (retry step, run id, load result, question index, answers) and picks the
 * scene to compose. NewsQuestion drives narration, timer and answer effects and calls
 * submitAnswer, which records the answer locally and saves it to CampusScores in the background.
 * Bumping the retry step rebuilds the run id, load, index and answers together.
 */
package com.vellerio.wordbuddy.ui.academy.news

import android.animation.ValueAnimator
import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.data.academy.AcademyClient
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.CampusScores
import com.vellerio.wordbuddy.ui.academy.AcademyPlayerAvatar
import com.vellerio.wordbuddy.ui.academy.legends.CampusGoalHud
import com.vellerio.wordbuddy.ui.academy.legends.CampusMenu
import com.vellerio.wordbuddy.ui.academy.legends.CampusRanking
import com.vellerio.wordbuddy.ui.academy.legends.goalIntroDuration
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A load starts the game only with exactly this many questions; it is also the goal HUD's slot
 * count and the argument for the intro's delay.
 */
private const val QuestionCount = 3
/**
 * Starting value of the lit timer cells; the countdown itself runs on a separate 10_000 ms counter
 * in NewsQuestion, and the two are reset together.
 */
private const val TimerSeconds = 10

// Background and ink colours for the answer choices, matched by index.
private val ChoiceColors = listOf(Color(0xFF0D6670), Color(0xFF0D5C75))
private val ChoiceInk = listOf(Color(0xFFC7524D), Color(0xFF336BD1))

/**
 * Hosts the game under a child lifecycle, with either the campus menu or the full-screen ranking
 * on top; onOpenCampus receives the game's score, correct count and answered count, and
 * onReturnHome is the menu's exit.
 */
@Composable
fun AcademyNewsScreen(
    onOpenCampus: (Int, Int, Int) -> Unit,
    onReturnHome: () -> Unit,
) {

    val context = LocalContext.current
    // Remembered per context, so the game and the ranking overlay share one CampusScores instance.
    val scores = remember(context) { CampusScores.get(context) }
    // Saveable, so an open ranking survives configuration change and activity recreation.
    var isRankingShowing by rememberSaveable { mutableStateOf(false) }
    val parentLifecycleOwner = LocalLifecycleOwner.current
    val parentLifecycle = parentLifecycleOwner.lifecycle

    // A new owner starts in INITIALIZED; the effect below moves it up as soon as its observer is
    // added, and a new parent lifecycle yields a fresh owner.
    val newsLifecycleOwner =
        remember(parentLifecycle) { NewsLifecycleOwner() }

    // Keyed on isRankingShowing so toggling the ranking re-adds the observer, which is immediately
    // brought up to the parent's current state and re-applies the rule.
    DisposableEffect(parentLifecycle, newsLifecycleOwner, isRankingShowing) {
        // Mirrors the parent lifecycle, holding the covered content below RESUMED while the ranking is shown.
        val observer = LifecycleEventObserver { _, _ ->
            val parentState = parentLifecycle.currentState
            // Example: parent RESUMED with the ranking open gives STARTED, so the game's
            // repeatOnLifecycle(RESUMED) blocks are cancelled; parent STARTED or lower passes
            // through unchanged, and closing the ranking lets the state return to RESUMED.
            newsLifecycleOwner.lifecycle.currentState =
                if (isRankingShowing && parentState.isAtLeast(Lifecycle.State.RESUMED)) Lifecycle.State.STARTED else parentState
        }
        // addObserver replays events up to the parent's current state, which runs the lambda and
        // sets the child state without waiting for the next parent event.
        parentLifecycle.addObserver(observer)
        onDispose { parentLifecycle.removeObserver(observer) }
    }

    // Enabled only while the ranking shows, so Back closes the overlay instead of leaving the
    // screen; otherwise Back goes to other handlers.
    BackHandler(isRankingShowing) {
        isRankingShowing = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // With the ranking open, the game's semantics are cleared so accessibility services reach
        // only the overlay.
        Box(
            modifier = Modifier
                .let { if (isRankingShowing) it.clearAndSetSemantics { } else it }
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Every LocalLifecycleOwner read inside the game returns the child owner, which is how
            // the ranking pauses the game's effects.
            CompositionLocalProvider(LocalLifecycleOwner provides newsLifecycleOwner) {
                NewsGameContent(scores, onOpenCampus)
            }
        }
        if (isRankingShowing) {
            // The empty pointerInput gives the overlay a pointer input node across the whole
            // screen, so touches hit it rather than the game's choices beneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { },
                contentAlignment = Alignment.TopStart,
            ) {
                CampusRanking(scores = scores) { isRankingShowing = false }
            }
        } else {
            // The menu is composed only while the ranking is hidden; its ranking action opens the
            // overlay.
            CampusMenu(
                modifier = Modifier.align(Alignment.TopEnd),
                onExit = onReturnHome,
                onRanking = { isRankingShowing = true },
                exitLabel = "返回首页",
            )
        }
    }
}

/**
 * Only a holder for a LifecycleRegistry whose state is set from outside by AcademyNewsScreen's
 * observer; it does not move on its own.
 */
private class NewsLifecycleOwner : LifecycleOwner {
    override val lifecycle: LifecycleRegistry = LifecycleRegistry(this)
}

/**
 * Public entry that forwards to the private game; onResult gets score, correct count and answered
 * count, or 0, 0, 0 on skip.
 */
@Composable
fun NewsGameContent(scores: CampusScores, onResult: (Int, Int, Int) -> Unit) {
    NewsGame(scores, onResult)
}

@Composable
private fun NewsGame(scores: CampusScores, onResult: (Int, Int, Int) -> Unit) {
    // Application context, so the client, narrator, audio and toast do not hold the activity.
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val client = remember(context) { AcademyClient.get(context) }
    // Refreshes the scores once per CampusScores instance when the game enters composition.
    LaunchedEffect(scores) { scores.refresh() }
    /*
     * 旁白与音频只随 context 创建；重试只重置题目加载、进度和答案，
     * 不会重新创建它们。
     */
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    val audio = remember(context) { AcademyNewsAudio(context) }
    val scope = rememberCoroutineScope()
    val retryStep = remember { mutableIntStateOf(0) }
    // A new run id is taken each time retry bumps the step, so answers saved after a retry belong
    // to a separate run.
    val runId = remember(retryStep.intValue) { client.newRunId() }
    val titleCompleted = rememberSaveable {
        mutableStateOf(false)
    }
    // Plain remember, not keyed on the retry step: once dismissed, retries go straight to the load
    // scene, but it comes back after recreation, unlike the saveable title flag above.
    val showOpening = remember { mutableStateOf(true) }
    // Keyed on the retry step along with the index and answers below, so a retry starts from
    // Loading, question 0 and no answers.
    val load = remember(retryStep.intValue) {
        mutableStateOf<NewsLoad>(NewsLoad.Loading)
    }
    val questionIndex = remember(retryStep.intValue) { mutableIntStateOf(0) }
    val answers = remember(retryStep.intValue) {
        mutableStateOf<List<NewsAnswer>>(emptyList())
    }
    // Recomputed on each recomposition from the recorded answers, e.g. one correct at 1200 and one
    // miss at 0 gives 1200.
    val localScore = answers.value.sumOf { it.points }
    /* 离开组合时由这个 DisposableEffect 处理旁白和音效的清理。 */
    DisposableEffect(audio, narrator) {
        narrationEffect(narrator, audio, this)
    }
    /* 标题完成状态由 rememberSaveable 保存；标题流程只在 RESUMED 期间运行。 */
    LaunchedEffect(lifecycle, audio, titleCompleted.value) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            narratorHold(audio, narrator, titleCompleted)
        }
    }
    // Runs once per retry step; bumping the step cancels any load in flight and starts a new one.
    LaunchedEffect(retryStep.intValue) {
        try {
            val questions = client.newsQuestions()
            load.value =
                /*
                 * 仅当返回正好 3 道题才开始比赛；空列表显示题目不足，其余数量按失败处理。
                 */
                when {
                    questions.isEmpty() -> NewsLoad.Insufficient
                    questions.size == QuestionCount ->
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
                onComplete = { titleCompleted.value = true },
            )
            showOpening.value -> NewsOpening(
                audio = audio,
                onContinue = { showOpening.value = false },
            )
            else -> when (val current = load.value) {
                // Loading shows a spinner; Insufficient and Failed offer retry, which bumps the
                // step, or skip, which reports a zero result.
                NewsLoad.Loading, NewsLoad.Insufficient, NewsLoad.Failed -> NewsLoadScene(
                    load = current,
                    onRetry = { retryStep.intValue++ },
                    onSkip = { onResult(0, 0, 0) },
                )
                is NewsLoad.Ready -> {
                    // The index runs past the last question once the third answer has advanced,
                    // and getOrNull returning null is what switches to the result.
                    val currentQuestion =
                        current.questions.getOrNull(questionIndex.intValue)
                    // Keyed on the retry step so a retried run gets a fresh NewsResult with its
                    // own countdown state.
                    if (currentQuestion == null) key(retryStep.intValue) {
                        NewsResult(
                            answers = answers.value,
                            score = localScore,
                            audio = audio,
                            onDone = {
                                onResult(
                                    localScore,
                                    answers.value.count { it.points > 0 },
                                    answers.value.size,
                                )
                            },
                        )
                    }
                    else key(retryStep.intValue, questionIndex.intValue, currentQuestion.id) {
                        // Keying on step, index and question id gives each question fresh
                        // remembered timer, reveal and intro state instead of carrying over the
                        // previous question's values.
                        NewsQuestion(
                            question = currentQuestion,
                            index = questionIndex.intValue,
                            answers = answers.value,
                            score = localScore,
                            narrator = narrator,
                            audio = audio,
                            onAnswer = { picked ->
                                submitAnswer(currentQuestion, scope, answers, questionIndex, scores, runId, context, picked)
                            },
                            onAdvance = { questionIndex.intValue++ },
                        )
                    }
                }
            }
        }
    }
}

private fun readQuestionIndex(state: MutableIntState): Int = state.intValue

private fun readAnswers(state: MutableState<List<NewsAnswer>>): List<NewsAnswer> = state.value

/**
 * Records the choice for the current question, null meaning the timer ran out, then saves it on
 * the composition's scope, so the save is cancelled if the game leaves composition.
 */
private fun submitAnswer(
    question: AcademyQuestion,
    scope: CoroutineScope,
    answersState: MutableState<List<NewsAnswer>>,
    questionIndexState: MutableIntState,
    scores: CampusScores,
    runId: String,
    context: Context,
    selectedIndex: Int?,
) {
    // Accepts one answer per question: the list may grow only while its size equals the index. At
    // index 1 with one answer, a tap is accepted; a timeout arriving after it sees size 2 and is
    // ignored.
    if (readAnswers(answersState).size != readQuestionIndex(questionIndexState)) return
    val correct = selectedIndex == question.answerIndex
    // A correct answer earns at least 1000 points: a question worth 600 gives 1000, one worth 1500
    // gives 1500; a wrong or missing answer gives 0.
    setGameAnswers(
        answersState,
        readAnswers(answersState) + NewsAnswer(selectedIndex, correct, if (correct) maxOf(1000, question.points) else 0),
    )
    // UNDISPATCHED runs saveAnswerScore right away on this thread up to its first suspension, so
    // the save begins without waiting for a dispatch.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        saveAnswerScore(scores, runId, question, selectedIndex, context)
    }
}

/**
 * Composes the load state: hosts, a title, and either a spinner or retry and skip buttons.
 */
@Composable
private fun NewsLoadScene(load: NewsLoad, onRetry: () -> Unit, onSkip: () -> Unit) = NewsStage {
    QuizHosts()
    SceneLabel(this, "新闻问题", 512f, 714f, 500f, 50f, 29f, Color(0xFF198C80))
    when (load) {
        NewsLoad.Loading -> {
            CircularProgressIndicator(bounds(512f, 330f, 62f, 62f), color = NewsGold)
            SceneLabel(this, "正在加载今天的新闻题", 512f, 140f, 920f, 140f, 48f)
        }
        else -> {
            // Insufficient and Failed share the buttons and differ only in the message.
            SceneLabel(this, if (load == NewsLoad.Insufficient) "今天已审核的新闻题还不足3道" else "今日新闻暂时无法加载", 512f, 140f, 920f, 140f, 48f)
            NewsButton(this, "重试", bounds(365f, 512f, 180f, 84f), onRetry)
            NewsButton(this, "跳过新闻", bounds(659f, 512f, 235f, 84f), onSkip)
        }
    }
}

// One question's screen: it keeps the intro, cue, answer and advance state, and starts the
// effects that drive them while the lifecycle is resumed.
@Composable
private fun NewsQuestion(
    question: AcademyQuestion,
    index: Int,
    answers: List<NewsAnswer>,
    score: Int,
    narrator: AcademyNewsNarrator,
    audio: AcademyNewsAudio,
    onAnswer: (Int?) -> Unit,
    onAdvance: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val answer = answers.getOrNull(index)
    // True only when mounted for the first question before any answer, so a retry, with its fresh
    // answers, replays the intro while later questions skip it.
    val goalIntro = remember { mutableStateOf(index == 0 && answers.isEmpty()) }
    val shown = remember { mutableIntStateOf(0) }
    val ready = remember { mutableStateOf(false) }
    // Milliseconds left in the countdown; lit holds the same time as whole seconds rounded up for
    // the timer display.
    val remaining = remember { mutableLongStateOf(10_000L) }
    val lit = remember { mutableIntStateOf(TimerSeconds) }
    // Even indices show the female host and odd ones the male, so questions one and three share a
    // host.
    val presenter = if (index % 2 == 0) NewsPresenter.Female else NewsPresenter.Male
    val cue = when (index) { 0 -> "问题一"; 1 -> "问题二"; else -> "最后一题" }
    val prompt = question.prompt
    // Longer prompts get smaller text: 54 characters or fewer use 48, 55 to 86 use 40, and longer
    // ones 34.
    val titleSize = when {
        prompt.length <= 54 -> 48f
        prompt.length <= 86 -> 40f
        else -> 34f
    }
    // The intro only plays on the first question of a session with no answers yet.
    LaunchedEffect(goalIntro.value, lifecycle) {
        // Once the intro clears the flag, this effect restarts and returns here, and the effect
        // below starts the question.
        if (!goalIntro.value) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { goalIntroCoroutine(audio, narrator, goalIntro) }
    }
    // Keyed on goalIntro so it waits while the intro runs and starts when the intro flips it to
    // false.
    LaunchedEffect(question.id, goalIntro.value, lifecycle) {
        if (goalIntro.value) return@LaunchedEffect
        // If the screen drops below RESUMED mid-speech, the block is cancelled and starts over on
        // resume, hiding the prompt and replaying the cue.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ready.value = false
            shown.intValue = 0
            // The speech is the cue padded to four characters, a full stop and the prompt; the
            // callback gets the clock and maps it to a position in the prompt.
            narrator.say(stableNewsQuestionCueSpeech(cue, prompt)) { clock ->
                val position = newsSpeechClockPosition(clock)
                // The number of prompt characters shown follows the speech clock, with a key sound
                // as more of it appears.
                if (newsDelimitedSpeechEndIndex(prompt, position) > shown.intValue) audio.type()
                // For the prompt "天晴，路滑。" at position 1, the next delimiter is at 2, so three
                // characters show; at position 3 the phrase ends at 5 and all six show.
                shown.intValue = newsDelimitedSpeechEndIndex(prompt, position)
            }
            // Waits for the narration to finish before enabling the countdown, even when the last
            // reveal step already showed the whole prompt.
            narrator.awaitIdle()
            ready.value = true
        }
    }
    // Counts down until an answer is given; when the time runs out, reports no answer.
    LaunchedEffect(ready.value, answer, lifecycle) {
        // Once an answer exists there is nothing to count; recording one restarts this effect
        // through its answer key, and it returns here.
        if (!ready.value || answer != null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            audio.startTimer()
            // Reset at the start of each RESUMED run, so pausing the screen mid-countdown restarts
            // it from ten seconds on resume.
            remaining.longValue = 10_000L
            lit.intValue = TimerSeconds
            while (isActive && remaining.longValue > 0L) {
                delay(100)
                val previous = lit.intValue
                // Example: from 9100 ms one step leaves 9000, which rounds up to 9 while previous
                // was 10, so it ticks and counts 9.
                lit.intValue = newsRemainingSeconds(
                    newsRemainingMillis(remaining.longValue, 100L),
                )
                remaining.longValue = newsRemainingMillis(remaining.longValue, 100L)
                // Each second down ticks, except at zero, and the last five are counted aloud.
                if (lit.intValue < previous) {
                    if (lit.intValue > 0) audio.tick()
                    audio.speakCount(lit.intValue)
                }
            }
            // Reached only when the count hits zero without cancellation; submitAnswer ignores it
            // if an answer was already recorded for this index.
            onAnswer(NoAnswer)
        }
    }
    LaunchedEffect(answer, lifecycle) {
        if (answer == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A short pause after the answer appears, before its feedback plays.
            delay(220)
            // coroutineScope returns only when both the blink and audio.answer finish, so
            // advancing waits for the longer of the two.
            coroutineScope {
                // A chosen answer drains the timer's remaining cells with rising ticks while its
                // result shows.
                if (answer.choice != null) launch { newsQuestionBlink(lit, audio) }
                audio.answer(answer)
            }
            // Resets the cells before onAdvance, which moves the index on and swaps in the next
            // question under a new key.
            lit.intValue = TimerSeconds
            onAdvance()
        }
    }

    NewsStage(overlay = { QuestionHud(score) }) {
        QuestionContent(
            answers, presenter, answer, question, goalIntro.value, ready.value, cue, prompt, titleSize,
            shown.intValue, lit.intValue, onAnswer,
        )
    }
}

/** What a question that ran out of time reports as its choice. */
private val NoAnswer: Int? = null

/** Characters the cue takes in the spoken text, padded so the prompt always starts at one offset. */
private const val CueRoom = 4

/** The cue, padded to [CueRoom], a pause, then the prompt. */
private fun stableNewsQuestionCueSpeech(cue: String, prompt: String): String = cue.padEnd(CueRoom, ' ') + "。" + prompt

/** Where in the prompt the speech clock (an offset in the cue speech) stands; 0 during the cue. */
private fun newsSpeechClockPosition(clock: Int): Int = (clock - CueRoom - 1).coerceAtLeast(0)

/**
 * How much of [prompt] to show once speech reaches [position]: up to the end of the phrase it is
 * in, so text appears a phrase at a time. 0 shows nothing.
 */
private fun newsDelimitedSpeechEndIndex(prompt: String, position: Int): Int {
    // Position 0 keeps the gold cue showing in QuestionContent; with the clock mapping above, that
    // covers the cue and the prompt's first character.
    if (position <= 0) return 0
    if (position >= prompt.length) return prompt.length
    // A delimiter exactly at position counts, so position 2 in "ab,cd" returns 3.
    val end = prompt.indexOfAny(SpeechDelimiters, position)
    // With no delimiter at or after position, the rest of the prompt shows.
    return if (end < 0) prompt.length else end + 1
}

/**
 * Full-width Chinese and ASCII punctuation both end a phrase, and so does a plain space.
 */
private val SpeechDelimiters = "，。！？；：、,.!?;: ".toCharArray()

/** [remaining] milliseconds less [elapsed], never below 0. */
private fun newsRemainingMillis(remaining: Long, elapsed: Long): Long = (remaining - elapsed).coerceAtLeast(0L)

/** Whole seconds left, rounded up: 1001 ms shows 2 and 1000 ms shows 1. */
private fun newsRemainingSeconds(millis: Long): Int = ((millis + 999L) / 1000L).toInt()

@Composable private fun NewsFrame.QuestionHud(score: Int) {
    QuestionPlayerHud(this, score)
}

// Stage content of a news question: progress, hosts, prompt, timer and choices.
@Composable private fun NewsFrame.QuestionContent(
    answers: List<NewsAnswer>,
    presenter: NewsPresenter,
    answer: NewsAnswer?,
    question: AcademyQuestion,
    goalIntro: Boolean,
    answering: Boolean,
    cue: String,
    prompt: String,
    titleSize: Float,
    revealed: Int,
    timeLeft: Int,
    onChoose: (Int) -> Unit,
) {
    // The goal HUD gets one correctness flag per recorded answer, so its QuestionCount slots fill
    // as answers come in.
    CampusGoalHud(1024f, QuestionCount, answers.map(NewsAnswer::correct), goalIntro, 42f, 1.9f)
    if (goalIntro) {
        QuizHosts()
        val shape = RoundedCornerShape(dp(20f))
        Box(
            bounds(512f, 230f, 474f, 104f)
                .background(Color(0xF010376D), shape)
                .border(dp(3f), Color(0xFFE4B76E), shape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "解答数  3 道",
                color = Color(0xFFFFF1CA),
                fontSize = sp(49f),
                fontWeight = FontWeight.Bold,
            )
        }
        // The goal intro shows only the question count, with no timer, choices or label.
        return
    }
    // This question's presenter is highlighted only while the prompt is still being read; a
    // timeout passes reverseChain.
    QuizHosts(if (answering) null else presenter, answer != null && answer.choice == null)
    Box(bounds(512f, 147f, 930f, 142f), contentAlignment = Alignment.Center) {
        // Before any character is revealed, the cue is shown in gold in place of the prompt.
        if (revealed == 0) {
            Text(
                cue,
                color = NewsGold,
                fontSize = sp(54f),
                fontWeight = FontWeight.Black,
            )
        } else {
            // The part of the text past the revealed length is drawn transparent.
            val revealedText = remember(prompt, revealed) {
                buildAnnotatedString {
                    append(prompt)
                    if (revealed < prompt.length) {
                        // Hiding the tail instead of cutting it keeps the full prompt laid out, so
                        // lines do not reflow as phrases appear.
                        addStyle(SpanStyle(color = Color.Transparent), revealed, prompt.length)
                    }
                }
            }
            // The semantics carry the whole prompt, so accessibility services read it at once
            // rather than the partly hidden text.
            Text(
                revealedText,
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .clearAndSetSemantics { contentDescription = prompt },
                style = TextStyle(
                    color = Color.White,
                    fontSize = sp(titleSize),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = sp(titleSize * 1.15f),
                ),
            )
        }
    }
    Timer(timeLeft)
    question.choices.forEachIndexed { index, choiceText ->
        // Choices are locked while answering without a recorded answer.
        val disabled = answering && answer == null
        // Only the panel whose index matches the recorded choice gets the answer and flashes; a
        // timeout matches none.
        val selected = answer?.takeIf { it.choice == index }
        ChoicePanel(this, index, choiceText, disabled, selected) { onChoose(index) }
    }
    // Marks a timeout, which is told apart from a wrong pick by its null choice.
    if (answer != null && answer.choice == null) TimeoutStamp(this)
    // The order of the cases matters: before the prompt ends, while waiting for a pick, after a
    // timeout, then correct with points, or wrong.
    SceneLabel(
        this,
        when {
            answer == null && !answering -> "新闻问题"
            answer == null -> "请选择真或假"
            answer.choice == null -> "时间到"
            answer.correct -> "回答正确  +${answer.points}"
            else -> "回答错误"
        },
        512f,
        713f,
        520f,
        56f,
        29f,
        Color(0xFF12675E),
        false,
    )
}

// Draws both hosts at fixed positions; the one matching activePresenter is highlighted.
@Composable
private fun NewsFrame.QuizHosts(
    activePresenter: NewsPresenter? = null,
    reverseChain: Boolean = false
) {
    Presenter(NewsPresenter.Female, 177f, 530f, 2.96f, activePresenter == NewsPresenter.Female, reverseChain)
    Presenter(NewsPresenter.Male, 847f, 530f, 2.96f, activePresenter == NewsPresenter.Male, reverseChain)
}

@Composable
private fun QuestionPlayerHud(frame: NewsFrame, score: Int) {
    // Avatar, a fixed lives count and the current score.
    val lives = 3
    AcademyPlayerAvatar(frame.bounds(36f, 42f, 43f, 40f))
    Box(
        modifier = frame.bounds(70f, 42f, 40f, 54f).clearAndSetSemantics {
            contentDescription = "生命值 $lives"
        },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = lives.toString(),
            color = Color(0xFFFFF5CC),
            fontSize = frame.sp(35f),
            fontWeight = FontWeight.Black
        )
    }
    SceneLabel(frame, "得分 $score", 168f, 42f, 161f, 54f, 28f)
}

@Composable
private fun ChoicePanel(
    frame: NewsFrame,
    index: Int,
    text: String,
    enabled: Boolean,
    answer: NewsAnswer?,
    onClick: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // With the system animator scale at zero the flash is off; step then stays at 0, so the panel
    // keeps its first, unlit reveal colours for as long as the answer stands.
    val animate = ValueAnimator.areAnimatorsEnabled()
    // Number of flash steps played once an answer is shown.
    val stepCount = 6 + if (answer?.correct == true) 2 else 0
    // Re-created when the answer changes: no answer starts at stepCount, meaning not revealing,
    // and an answer starts the flash from 0.
    var step by remember(answer) { mutableIntStateOf(if (answer == null) stepCount else 0) }

    // Steps through the flash only while the screen is resumed.
    LaunchedEffect(answer, lifecycle, animate) {
        // The step check skips the effect when it restarts after the flash has already ended.
        if (answer != null && animate && step < stepCount) {
            // Cancelled below RESUMED; since step lives in state, the flash continues on resume
            // from where it stopped.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (step < stepCount) {
                    delay(120)
                    step++
                    delay(120)
                }
            }
        }
    }

    val revealing = answer != null && step < stepCount
    // Odd steps are the lit phase, so the flash alternates every 240 ms, starting unlit.
    val flashOn = step % 2 != 0
    val greenFlash = revealing && answer!!.correct
    // ChoiceColors and ChoiceInk each have two entries, so panels are coloured for choice indices
    // 0 and 1.
    val background =
        when {
            greenFlash -> if (flashOn) Color(0xFF0C454D) else StampBrown
            revealing -> if (flashOn) Color(0xFF016FC4) else Color(0xFF01656D)
            else -> ChoiceColors[index]
        }
    val highlight = if (flashOn) Color(0xFF9EA3A8) else Color(0xFFC7A31F)
    val digitInk =
        when {
            greenFlash -> highlight
            else -> ChoiceInk[index]
        }
    // A wrong answer always shows its stamp; a correct one only while it flashes.
    val showStamp = answer != null && (!answer.correct || revealing)
    val shape = RoundedCornerShape(frame.dp(5f))

    Box(
        modifier =
            frame.bounds(ChoiceCenters[index], ChoiceY, ChoiceSide, ChoiceSide)
                .background(background, shape)
                .border(frame.dp(3f), Color(0xFFD9D9D9), shape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "${index + 1}",
            modifier = Modifier.align(Alignment.TopStart).padding(frame.dp(19f)),
            color = if (greenFlash) highlight else Color.White,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = frame.sp(35f),
        )
        Text(
            text,
            color = digitInk,
            fontWeight = FontWeight.SemiBold,
            fontSize = frame.sp(175f),
        )
        if (showStamp) {
            val stampColor =
                when {
                    !answer!!.correct -> StampOchre
                    flashOn -> StampBrown
                    else -> Color(0xFFB3B5B8)
                }
            // matchParentSize lets the stamp cover the panel without changing the panel's measured
            // size.
            NewsStamp(answer.correct, stampColor, Modifier.matchParentSize())
        }
    }
}

@Composable
private fun TimeoutStamp(frame: NewsFrame) {
    Box(
        modifier = frame.bounds(512f, 512f, 435f, 225f),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier.matchParentSize(),
        ) {
            drawStampFrame(
                80f,
                76f,
                352f,
                148f,
                Color(0xFF2A2420),
                Color(0xFFFF936B),
                0xFFFA441E.toInt(),
            )
        }
        Text(
            "TIME OUT",
            modifier = Modifier.rotate(-4f),
            style =
                TextStyle(
                    color = NewsGold,
                    fontWeight = FontWeight.Black,
                    fontSize = frame.sp(59f),
                    shadow =
                        Shadow(
                            color = Color.Black,
                            offset = Offset(2f, 3f),
                            blurRadius = 2f,
                        ),
                ),
        )
    }
}

/**
 * The frame of the "TIME OUT" stamp: a [w] × [h] box in the middle of a canvas that is [x] + [w]
 * by [y] + [h] units, drawn in the stamp's ink [argb] between a [dark] rim and a [light] inner line.
 */
private fun DrawScope.drawStampFrame(x: Float, y: Float, w: Float, h: Float, dark: Color, light: Color, argb: Int) {
    // Example: an 864 × 448 canvas gives unit = min(864/432, 448/224) = 2 and a 704 × 296 box at
    // (80, 76); taking the smaller ratio keeps the whole frame inside.
    val unit = min(size.width / (x + w), size.height / (y + h))
    val topLeft = Offset((size.width - w * unit) / 2f, (size.height - h * unit) / 2f)
    val box = Size(w * unit, h * unit)
    val corner = CornerRadius(14f * unit)
    // Strokes are centred on the outline, so the 12-unit ink over the 18-unit dark rim leaves 3
    // units of dark on each side, and the light line, inset 9 units, sits at the rim's inner edge.
    drawRoundRect(dark, topLeft, box, corner, style = Stroke(width = 18f * unit))
    drawRoundRect(Color(argb), topLeft, box, corner, style = Stroke(width = 12f * unit))
    drawRoundRect(light, topLeft + Offset(9f * unit, 9f * unit), Size(box.width - 18f * unit, box.height - 18f * unit), corner, style = Stroke(width = 2f * unit))
}

@Composable
private fun NewsResult(
    answers: List<NewsAnswer>,
    score: Int,
    audio: AcademyNewsAudio,
    onDone: () -> Unit,
) {
    // The CLEAR tally shows until the countdown and its pause end; then the sign-off replaces it.
    var clearing by remember { mutableStateOf(true) }
    var heldScore by remember { mutableIntStateOf(score) }
    val correctCount = answers.count { it.correct }
    // Bonus by correct answers: 0 gives 18, 1 gives 33, 2 gives 76 and 3 gives 100; coerceIn keeps
    // any larger count on the last entry.
    val bonus = listOf(18, 33, 76, 100)[correctCount.coerceIn(0, 3)]
    // Zero and one correct share the else message.
    val message = when (correctCount) {
        2 -> "消息掌握得不错。"
        3 -> "好极了！你懂得很多。"
        else -> "平时要看看报纸。"
    }
    // Keyed on Unit, so the tally runs once per NewsResult; the retry key in NewsGame gives a new
    // run a new instance.
    LaunchedEffect(Unit) {
        delay(150)
        audio.clear()
        val start = SystemClock.elapsedRealtime()
        // Count the held score down to zero over 1.92 s
        do {
            // Progress comes from elapsed real time, not from the loop count, so a late frame
            // skips ahead: with score 2000, 960 ms in gives 1000. The while condition reads this
            // progress, so the loop ends on the pass that sets the held score to 0.
            val progress = ((SystemClock.elapsedRealtime() - start) / 1920f).coerceIn(0f, 1f)
            heldScore = (score * (1f - progress)).toInt()
            delay(16)
        } while (progress < 1f)
        delay(450)
        // Only after this does the sign-off compose; NewsSignOff is given onDone, which reports
        // the result.
        clearing = false
    }

    if (clearing) {
        NewsStage {
            QuizHosts(null, true)
            SceneLabel(this, "CLEAR", 512f, 155f, 500f, 125f, 108f, NewsGold, false)
            SceneLabel(this, heldScore.toString(), 512f, 285f, 500f, 115f, 95f, Color(0xFFF879B4), false)
        }
    } else {
        // NewsSignOff decides through show when the card's text appears; the card itself is drawn
        // either way.
        NewsSignOff(audio, onDone) { show ->
            Column(
                bounds(512f, 512f, 518f, 248f).background(Color(0xFF9E615C)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (show) {
                    Text("〈 文艺知识度 〉", color = Color.White, fontSize = sp(39f))
                    Text(
                        text = bonus.toString(),
                        color = NewsGold,
                        fontSize = sp(72f),
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(message, color = Color.White, fontSize = sp(36f))
                }
            }
        }
    }
}

/**
 * Centred bold text in a frame box, sized through the frame's sp; the night-coloured shadow is on
 * unless shadow is false.
 */
@Composable
private fun SceneLabel(
    frame: NewsFrame,
    text: String,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    fontSize: Float,
    color: Color = Color.White,
    shadow: Boolean = true,
) {
    Box(frame.bounds(x, y, width, height), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            style = TextStyle(
                color = color,
                fontSize = frame.sp(fontSize),
                fontWeight = FontWeight.Bold,
                shadow = if (shadow) Shadow(color = NewsNight, offset = Offset(2f, 2f), blurRadius = 2f) else null,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

@Composable
private fun NewsButton(
    frame: NewsFrame,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Gold container with night ink; maxLines keeps a long label on one line inside the fixed box.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = NewsGold, contentColor = NewsNight),
        contentPadding = PaddingValues(frame.dp(4f)),
        modifier = modifier,
    ) {
        Text(
            text = label,
            fontSize = frame.sp(33f),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

private fun setGameAnswers(target: MutableState<List<NewsAnswer>>, value: List<NewsAnswer>) {
    target.value = value
}

// Releases the narrator and the audio player when the game leaves the composition.
private fun narrationEffect(
    narrator: AcademyNewsNarrator,
    audio: AcademyNewsAudio,
    disposable: DisposableEffectScope,
): DisposableEffectResult = disposable.onDispose {
    // Narrator and audio are closed together; both are remembered per context, so this runs when
    // the game leaves composition or the context changes.
    narrator.close()
    audio.close()
}

/**
 * Suspends for as long as the RESUMED block lives: it resumes audio on entry, and on cancellation
 * it pauses audio and stops the narrator, so leaving RESUMED or opening the ranking silences both.
 */
private suspend fun narratorHold(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator, titleComplete: MutableState<Boolean>) {
    audio.resume(titleComplete.value)
    try { awaitCancellation() } finally {
        audio.pause()
        narrator.stop()
    }
}

private suspend fun goalIntroCoroutine(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator, goalIntro: MutableState<Boolean>) {
    // coroutineScope waits for both the fixed delay and the speech before the intro clears;
    // cancellation leaves the flag true, so the intro replays on resume.
    coroutineScope { goalIntroLauncher(audio, narrator) }
    goalIntro.value = false
}

private suspend fun CoroutineScope.goalIntroLauncher(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator) {
    // Launched as a child so speech runs alongside the fixed goalIntroDuration(QuestionCount) delay.
    launch { speakAndReadTask(audio, narrator) }
    delay(goalIntroDuration(QuestionCount))
}

private suspend fun speakAndReadTask(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator) {
    val text = "解答数 3 道"
    // When speakMandarin returns false, the narrator reads the same text instead.
    if (!audio.speakMandarin(text)) narrator.read(text)
}

private suspend fun saveAnswerScore(
    scores: CampusScores,
    run: String,
    question: AcademyQuestion,
    choice: Int?,
    context: Context,
) {
    try {
        // The saved choice is the choice text in a one-item list, or null for a timeout; only an
        // IOException is turned into a toast.
        scores.answer(run, question, choice?.let { listOf(question.choices[it]) })
    } catch (e: IOException) {
        Toast.makeText(context, "这道新闻题的成绩暂时无法保存", Toast.LENGTH_SHORT).show()
    }
}
