/*
 * Runs the campus board game. The first composable loads the catalog through the academy client
 * and offers a retry on I/O failure; once the catalog is loaded, `CampusGame` takes over.
 * `CampusGame` keeps one saveable `CampusRun` and draws whichever screen its `phase` names, and
 * every transition is a copied run written back into `runState`. The free functions below (hop,
 * round loading, revive, promotion, ranking) are handed these same state holders and change them
 * directly. `busyState` is shared by the answer, revive, promotion and ranking actions, so that
 * only one of them is under way at a time. An exam tile passes through Round, Promotion,
 * PromotionReport, PromotionCelebrate, AdmissionNotice and PromotionWalk, and then returns to
 * Board on the next column.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.app.Activity
import android.content.ContextWrapper
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile
import com.vellerio.wordbuddy.data.academy.AcademyClient
import com.vellerio.wordbuddy.data.academy.CampusScores
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Points the promotion gift adds ("奖励两万分"). */
private const val PromotionGiftPoints = 20_000

/** The time an exam paper gives for all its questions, matching the exam ring's 56 tiles. */
private const val ExamMillis = 28_000L

/**
 * The campus game: loads the board (the cached copy when offline), then leads one run through its
 * phases. The run is saved with the screen's state, so it survives recreation.
 */
@Composable
fun AcademyLegendsScreen(openingScore: Int, newsTally: CampusTally, onBack: () -> Unit) {
    // `AcademyClient.get` runs once per context, so recompositions reuse the same client.
    val context = LocalContext.current
    val client = remember(context) { AcademyClient.get(context) }
    var catalog by remember { mutableStateOf<AcademyCampusCatalog?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // The effect is keyed on `attempt`, so the Retry button's `attempt++` cancels and reruns the
    // load. Clearing `loadError` first puts the loading text back while the new attempt runs.
    LaunchedEffect(attempt) {
        loadError = null
        try {
            catalog = client.campusCatalog()
        } catch (error: IOException) {
            // Only `IOException` becomes an on-screen message. Any other exception from
            // `campusCatalog()` is not caught here.
            loadError = error.message ?: "校园题库暂时无法加载"
        }
    }
    val loaded = catalog
    // Once a catalog is held, the game is composed in place of the loading screen, and the rest of
    // this function is skipped.
    if (loaded != null) return CampusGame(loaded, client, openingScore, newsTally, onBack)
    Box(Modifier.fillMaxSize().background(Color(0xFF1F61B8))) {
        CampusFrame { width ->
            val error = loadError
            ResultLabel(error ?: "正在进入校园…", bounds(width / 2f, 170f, 0.8f * width, 60f), sp(22f), Color.White)
            // The Retry and Exit buttons appear only after a failed load. During loading, only the
            // label is shown.
            if (error != null) {
                Row(bounds(width / 2f, 250f, 0.8f * width, 50f), horizontalArrangement = Arrangement.spacedBy(dp(16f), Alignment.CenterHorizontally)) {
                    CampusButton("重试", { attempt++ })
                    CampusButton("退出校园传奇", onBack)
                }
            }
        }
    }
}

@Composable
private fun CampusGame(
    catalog: AcademyCampusCatalog,
    client: AcademyClient,
    openingScore: Int,
    newsTally: CampusTally,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = remember(context) {
        // Follows the `baseContext` chain through any `ContextWrapper` layers until it reaches the
        // `Activity` that revive needs for the video. `first()` throws if the chain holds no
        // `Activity`.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()
    }
    val scores = remember(context) { CampusScores.get(context) }
    val art = remember(context) { CampusArt(context) }
    val scope = rememberCoroutineScope()
    // Each call takes a fresh id from `client.newRunId()`, so a restarted run never matches an id
    // captured by an earlier revive. `reviveFinish` relies on this to ignore late results.
    val newRun = {
        CampusRun(
            id = client.newRunId(),
            lives = catalog.initialLives,
            score = openingScore,
            // The news quiz that led here counts on the report card under its own subject.
            subjectTallies = if (newsTally.asked > 0) mapOf("新闻" to newsTally) else emptyMap(),
        )
    }
    // Wraps the run saver so that a null run saves nothing. `restore` may return null, which is
    // handled below.
    val runSaver = remember(catalog) {
        val saver = CampusRun.saver(catalog)
        Saver<CampusRun?, String>(save = { run -> run?.let { with(saver) { save(it) } } }, restore = saver::restore)
    }
    // `newRun()` runs only when nothing was restored. After recreation, the saved run and its
    // phase come back instead.
    val runState = rememberSaveable(stateSaver = runSaver) { mutableStateOf<CampusRun?>(newRun()) }
    // Busy and error are plain `remember`, so recreation clears them. Ranking-open and its
    // timestamp are saved.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val rankingState = rememberSaveable { mutableStateOf(false) }
    val rankingOpenedAtState = rememberSaveable(saver = LongStateSaver) { mutableLongStateOf(0L) }
    // The stage whose chapter map has been shown; a new stage opens with its map.
    var mapStage by rememberSaveable { mutableStateOf<String?>(null) }
    val run = runState.value
    // A null run composes nothing for one frame. `SideEffect` writes a new run after composition,
    // and that write triggers the next recomposition.
    if (run == null) {
        // A saved run that no longer fits the catalog starts over.
        SideEffect { runState.value = newRun() }
        return
    }
    val column = catalog.columns[run.column]
    val stage = column.stage
    // Falls back to the column's first tile when `catalog.tile` finds nothing for the run's lane.
    val tile = catalog.tile(run.column, run.lane) ?: column.tiles.first()
    val busy = busyState.value
    val error = errorState.value
    // Restart clears the error and replaces the whole run, including its id, score and lives.
    val restart = { errorState.value = null; runState.value = newRun() }
    // Changes only `phase`. Column, lane, score and lives are kept.
    val moveTo = { phase: CampusPhase -> runState.update { it.copy(phase = phase) } }

    // The same `OpenRankingAction` is also passed explicitly to `CampusBoard` below.
    CompositionLocalProvider(LocalCampusRanking provides OpenRankingAction(busyState, rankingState, rankingOpenedAtState)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            when (run.phase) {
                // The chapter map is shown only in `Board`, and only while `mapStage` differs from
                // the current stage. Its continue callback records the stage, so each stage's map
                // appears once. `Landing` always goes straight to the board.
                CampusPhase.Board, CampusPhase.Landing -> if (mapStage != stage && run.phase == CampusPhase.Board) {
                    CampusChapterMap(art, stage, run.lives, run.score, !busy, { mapStage = stage }, onBack)
                } else {
                    CampusBoard(
                        art, catalog, stage, run, tile, !busy, error,
                        onChooseLane = { lane -> runState.update { it.copy(lane = lane, phase = CampusPhase.Board) } },
                        onFinishHop = FinishHopAction(catalog, runState),
                        onLand = LoadRoundAction(tile, catalog, runState, errorState),
                        onBack = { errorState.value = null; moveTo(CampusPhase.Board) },
                        onRanking = OpenRankingAction(busyState, rankingState, rankingOpenedAtState),
                        onExit = onBack,
                    )
                }
                // Draws questions when the player presses start. With none available, the error
                // replaces the prompt and the phase stays `Abroad`. Otherwise the round begins
                // without the subject intro.
                CampusPhase.Abroad -> CampusAbroad(error, onExit = onBack) {
                    val questions = catalog.drawQuestions(run, tile)
                    if (questions.isEmpty()) errorState.value = "留学的题目暂时不足" else runState.value = run.beginRound(questions, showIntro = false)
                }
                CampusPhase.RecessPool -> CampusRecessPool(onExit = onBack, onComplete = { moveTo(CampusPhase.Board) })
                CampusPhase.SubjectIntro -> {
                    // `first` throws if the round's first question id is not in the catalog.
                    val question = catalog.questions.first { it.id == run.questionIds.first() }
                    // True only when this tile's rules entry has the kind "choice". The same check
                    // sets `extraChoices` in the quiz.
                    val configured = catalog.rules[tile.id]?.optString("kind") == "choice"
                    CampusSubjectIntro(
                        art, stage, tile.kind.getCampusSubject() ?: question.subject,
                        campusFormatTitle(question, stage, catalog.displayKind(tile, stage, question), configured),
                        onExit = onBack,
                        onComplete = { moveTo(CampusPhase.Goal) },
                    )
                }
                CampusPhase.Goal -> {
                    // The goal screen picks its paper from the display kind of the round's first
                    // question.
                    val question = catalog.questions.first { it.id == run.questionIds.first() }
                    CampusGoalIntro(
                        CampusPaper.forKind(catalog.displayKind(tile, stage, question)), run.lives, run.score, run.questionIds.size,
                        onExit = onBack,
                        graduationGoal = tile.kind == "finalExam",
                        onComplete = {
                            val deadline = if (tile.kind.isExam()) SystemClock.elapsedRealtime() + ExamMillis else 0L
                            runState.update { it.copy(phase = CampusPhase.Quiz, sharedDeadline = deadline) }
                        },
                    )
                }
                CampusPhase.Quiz -> CampusQuiz(catalog, stage, tile, run, runState, busyState, errorState, client, scores, onBack)
                // `afterRound` decides where the finished round leads, based on the tile's kind.
                CampusPhase.Round -> CampusRoundSummary(art, stage, run.roundResults, promotion = false, onExit = onBack) {
                    runState.update { it.afterRound(tile) }
                }
                CampusPhase.PromotionCelebrate -> CampusRoundSummary(art, stage, run.roundResults, promotion = true, onExit = onBack) {
                    moveTo(CampusPhase.AdmissionNotice)
                }
                // `ReviveAction` and `restart` share `busyState`. While a revive is under way,
                // both buttons are disabled.
                CampusPhase.GameOver -> CampusGameOver(
                    busy, error,
                    onRevive = ReviveAction(activity, tile, busyState, runState, errorState, scope),
                    onRestart = restart,
                    onExit = onBack,
                )
                // The gift callback goes through `promote`, which only acts in the `Promotion`
                // phase.
                CampusPhase.Promotion -> CampusPromotionBrief(
                    art, run.lives, run.score, busy, error,
                    onGift = PromoteAction(tile, catalog, scope, busyState, errorState, scores, runState),
                    onExit = onBack,
                )
                CampusPhase.PromotionReport -> CampusPromotionReport(stage, run.subjectTallies, onExit = onBack) {
                    moveTo(CampusPhase.PromotionCelebrate)
                }
                // Shows the stage that the tile's kind promotes to, or the current stage if the
                // kind names none.
                CampusPhase.AdmissionNotice -> CampusAdmissionNotice(art, tile.kind.getPromotionStage() ?: stage, run.score, onExit = onBack) {
                    moveTo(CampusPhase.PromotionWalk)
                }
                CampusPhase.PromotionWalk -> CampusPromotionWalk(art, tile.kind.getPromotionStage() ?: stage, onExit = onBack) {
                    // The new school starts on the next column, with its own map and fork.
                    runState.update { it.copy(column = (it.column + 1).coerceAtMost(catalog.columns.lastIndex), lane = 0, phase = CampusPhase.Board) }
                }
                // Reuses the promotion brief with a gift callback that does nothing. The exam is
                // reported without points in a coroutine, and the phase moves on without waiting
                // for that call.
                CampusPhase.GraduationBrief -> CampusPromotionBrief(
                    art, run.lives, run.score, busy, error, onGift = {}, onExit = onBack,
                    onGraduation = {
                        scope.launch { scores.completeExam(run.id, run.roundId, tile.id, awardPoints = false) }
                        moveTo(CampusPhase.Graduation)
                    },
                )
                CampusPhase.Graduation -> CampusGraduation(
                    art, run.score, run.roundResults.count { it }, run.questionIds.size, showFinale = true,
                    // Sends the queued scores, so the ranking counts the graduation.
                    onFinished = scores::refresh,
                    onRestart = restart,
                    onExit = onBack,
                )
            }
            // The overlay is drawn over whichever phase is showing. The back gesture closes it
            // instead of leaving the screen.
            if (rankingState.value) {
                BackHandler { rankingState.value = false }
                Box(Modifier.fillMaxSize().pointerInput(Unit) {}) {
                    // Each opening stores a new timestamp. Keying on it rebuilds `CampusRanking`
                    // with fresh remembered state every time the ranking is opened.
                    key(rankingOpenedAtState.longValue) { CampusRanking(scores) { rankingState.value = false } }
                }
            }
        }
    }
}

/** One question of the round; answers are saved before they are judged on screen. */
@Composable
private fun CampusQuiz(
    catalog: AcademyCampusCatalog,
    stage: String,
    tile: AcademyCampusTile,
    run: CampusRun,
    runState: MutableState<CampusRun?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: AcademyClient,
    scores: CampusScores,
    onBack: () -> Unit,
) {
    // If the run's current question is not in the catalog, nothing is shown.
    val question = catalog.questions.firstOrNull { it.id == run.questionId } ?: return
    val scope = rememberCoroutineScope()
    // The answer waiting to be saved; a retry after a failed save sends it again.
    val pending = remember(question.id) { mutableStateOf<List<String>?>(null) }
    key(question.id) {
        CampusQuestionView(
            question, stage, run.questionIndex + 1, run.questionIds.size, run.lives, run.score, run.roundResults,
            inputMode = null,
            hurry = run.sharedDeadline > 0L,
            busy = busyState.value,
            feedback = run.feedback,
            error = errorState.value,
            onAnswer = onAnswer@{ answer ->
                val picked = answer ?: pending.value ?: return@onAnswer
                // Ignored while a save is under way or once feedback is shown, so a question is
                // never saved twice.
                if (busyState.value || run.feedback != null) return@onAnswer
                // The answer is stored before the save, so a failed save can be retried without
                // choosing again.
                pending.value = picked
                busyState.value = true
                errorState.value = null
                scope.launch {
                    try {
                        // An empty answer is sent as null. Questions with more than one correct
                        // index go through the multiple-answer call, and the others send their
                        // first choice, or an empty string.
                        scores.answer(run.id, question, picked.ifEmpty { null }, run.roundId, tile.id)
                        if (question.answerIndices.size > 1) client.recordMultipleAnswers(run.id, question, picked.ifEmpty { null })
                        else client.recordAnswer(run.id, question, picked.firstOrNull().orEmpty())
                        // An empty answer is a timeout; on a shared exam clock it ends the paper.
                        val right = picked.toSet() == question.correctChoices()
                        runState.update { it.settle(question, right, timedOut = picked.isEmpty() && it.sharedDeadline > 0L) }
                    } catch (error: IOException) {
                        errorState.value = error.message ?: "这道题的答案暂时无法保存"
                    } finally {
                        busyState.value = false
                    }
                }
            },
            onNext = { runState.update { it.advanceQuestion() } },
            onExit = onBack,
            questionType = catalog.displayKind(tile, stage, question),
            sharedDeadline = run.sharedDeadline,
            extraChoices = catalog.rules[tile.id]?.optString("kind") == "choice",
        )
    }
}

/** Where a finished round leads: a passed exam to its brief, a failed one back to its desk. */
private fun CampusRun.afterRound(tile: AcademyCampusTile): CampusRun = when {
    // `finalExam` is tested first, so it takes its own branch whatever `isExam()` returns for it.
    // A failed graduation exam returns to `Landing`.
    tile.kind == "finalExam" -> copy(phase = if (passedGraduationExam) CampusPhase.GraduationBrief else CampusPhase.Landing)
    // An exam that ran out of time returns to `Landing`. Otherwise the exam leads to the
    // `Promotion` gift.
    tile.kind.isExam() -> copy(phase = if (examTimedOut) CampusPhase.Landing else CampusPhase.Promotion)
    else -> copy(phase = CampusPhase.Board)
}

private fun MutableState<CampusRun?>.update(change: (CampusRun) -> CampusRun) {
    // Does nothing while there is no run.
    value = value?.let(change)
}

private val LongStateSaver = Saver<MutableLongState, Long>(save = { it.longValue }, restore = { mutableLongStateOf(it) })

/** The pawn has landed on [column]; a fork asks for its lane again. */
internal fun finishHop(catalog: AcademyCampusCatalog, runState: MutableState<CampusRun?>, column: Int, die: Int) {
    // If any tile in the target column has the kind "fork", the lane resets to 0 so the player
    // chooses again. Otherwise the lane is kept.
    val fork = catalog.columns[column].tiles.any { it.kind == "fork" }
    runState.update { it.copy(column = column, die = die, lane = if (fork) 0 else it.lane, phase = CampusPhase.Landing) }
}

/** Opens what [tile] holds: the recess pool, the study-abroad notice, or a round of questions. */
internal fun loadRound(
    tile: AcademyCampusTile,
    catalog: AcademyCampusCatalog,
    runState: MutableState<CampusRun?>,
    errorState: MutableState<String?>,
) {
    val run = runState.value ?: return
    errorState.value = null
    // The recess and study-abroad tiles only change the phase. No questions are drawn for them.
    runState.value = when (tile.kind) {
        "recess" -> run.copy(phase = CampusPhase.RecessPool)
        "studyAbroad" -> run.copy(phase = CampusPhase.Abroad)
        else -> {
            val questions = catalog.drawQuestions(run, tile)
            if (questions.isEmpty()) {
                errorState.value = "这一格的题目暂时不足，请重新抽题"
                // Returns from `loadRound` itself, so the run is not replaced and the player stays
                // on `Landing` with the error.
                return
            }
            // Exam tiles skip the subject intro. Their round goes straight to the goal screen.
            run.beginRound(questions, showIntro = !tile.kind.isExam())
        }
    }
}

/** Plays a reward video; once it closes, [reviveAfterClose] settles the revive. */
internal fun revive(
    activity: Activity,
    tile: AcademyCampusTile,
    busyState: MutableState<Boolean>,
    runState: MutableState<CampusRun?>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
) {
    // The run is captured now. Its id and round id are what `reviveFinish` later checks against
    // the current run.
    val run = runState.value ?: return
    if (busyState.value) return
    // With no ad ready, the player gets an error and `busy` is left unchanged.
    if (!RewardVideoController.hasReadyAd()) {
        errorState.value = "广告暂未填充，请稍后再试"
        return
    }
    // `busy` is set before the video is shown and disables both game-over buttons. It is cleared
    // by `onFailed`, or later by the revive finish.
    busyState.value = true
    errorState.value = null
    lateinit var watch: RewardVideoController.Watch
    watch = RewardVideoController.show(activity, object : RewardVideoController.Callbacks {
        // Showing and rewarding change nothing here. The outcome is settled only after the video
        // closes.
        override fun onShown() = Unit
        override fun onRewarded() = Unit
        override fun onFailed(reason: String) {
            busyState.value = false
            errorState.value = "广告播放失败：$reason"
        }
        override fun onClosed() {
            // `watch` holds the value returned by `show` and is passed on, so the finish step can
            // ask about this particular viewing.
            scope.launch {
                reviveAfterClose(activity, run.id, run.roundId, tile.kind == "finalExam", runState, busyState, errorState, watch)
            }
        }
    })
}

/** Brings the run back with [CampusReviveLives] lives when the watch was verified. */
internal suspend fun reviveFinish(
    activity: Activity,
    runId: String,
    roundId: String,
    isGraduationExam: Boolean,
    runState: MutableState<CampusRun?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    verified: Boolean,
) {
    // `busy` is cleared first, so every return below re-enables the buttons.
    busyState.value = false
    val run = runState.value
    // A watch that ends after the run moved on (restarted, or another round) changes nothing.
    if (run == null || run.id != runId || run.roundId != roundId) return
    // When the watch was not verified, the run stays in `GameOver` with this message.
    if (!verified) {
        errorState.value = "需看完视频才能复活"
        return
    }
    // For the graduation exam, the revive also restarts that exam. The life event is recorded
    // after the run has changed.
    runState.value = run.revive(restartGraduationExam = isGraduationExam)
    AcademyClient.get(activity).recordLifeEvent(runId, "revive", roundId)
}

/** Applies the chosen promotion gift and reports the passed exam, which earns its points. */
internal fun promote(
    tile: AcademyCampusTile,
    catalog: AcademyCampusCatalog,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    scores: CampusScores,
    runState: MutableState<CampusRun?>,
    gift: CampusPromotionGift,
) {
    // The run is captured before the coroutine starts, and the gift is applied to this copy.
    val run = runState.value ?: return
    // Only the exam tile the run stands on can hand out its gift, and only once.
    if (busyState.value || run.phase != CampusPhase.Promotion || catalog.tile(run.column, run.lane)?.id != tile.id) return
    busyState.value = true
    errorState.value = null
    scope.launch {
        try {
            // The exam is reported with points before the gift is applied. If this throws
            // `IOException`, the phase stays `Promotion` and the gift can be chosen again.
            scores.completeExam(run.id, run.roundId, tile.id, awardPoints = true)
            // Example: a score of 5,000 with the points gift becomes 25,000. The life gift adds
            // one life, and either gift leads to the report.
            runState.value = run.copy(
                score = run.score + if (gift == CampusPromotionGift.Points) PromotionGiftPoints else 0,
                lives = run.lives + if (gift == CampusPromotionGift.Life) 1 else 0,
                phase = CampusPhase.PromotionReport,
            )
        } catch (error: IOException) {
            errorState.value = error.message ?: "贺礼暂时无法领取"
        } finally {
            busyState.value = false
        }
    }
}

/** Opens the ranking unless something is in progress. */
internal fun openRanking(busyState: MutableState<Boolean>, rankingState: MutableState<Boolean>, rankingOpenedAtState: MutableLongState) {
    // Nothing opens while an answer, revive or promotion is in progress.
    if (busyState.value) return
    // A new timestamp on each opening rebuilds the overlay's ranking view.
    rankingOpenedAtState.longValue = SystemClock.elapsedRealtime()
    rankingState.value = true
}

@Composable
private fun CampusGameOver(busy: Boolean, error: String?, onRevive: () -> Unit, onRestart: () -> Unit, onExit: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xFF241226))) {
        CampusFrame { width ->
            ResultLabel("生命值用完了", bounds(width / 2f, 110f, 0.8f * width, 60f), sp(36f), CampusGold)
            // The error from a failed revive replaces the offer text.
            ResultLabel(error ?: "看一段视频，就能带着 $CampusReviveLives 条命继续。", bounds(width / 2f, 175f, 0.8f * width, 50f), sp(18f), Color.White)
            Row(bounds(width / 2f, 260f, 0.9f * width, 50f), horizontalArrangement = Arrangement.spacedBy(dp(14f), Alignment.CenterHorizontally)) {
                // Both choices are disabled while a revive is in progress.
                CampusButton("看视频复活", onRevive, enabled = !busy)
                CampusButton("重新开始", onRestart, enabled = !busy)
            }
        }
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit)
    }
}

@Composable
private fun CampusAbroad(error: String?, onExit: () -> Unit, onStart: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xFF17507A))) {
        CampusFrame { width ->
            ResultLabel("studyAbroad".getCampusLabel(), bounds(width / 2f, 110f, 0.8f * width, 60f), sp(40f), CampusGold)
            // A failed question draw shows its error in place of the prompt. The start button
            // stays enabled so the draw can be tried again.
            ResultLabel(error ?: "到国外的学校答一轮题吧。", bounds(width / 2f, 180f, 0.8f * width, 50f), sp(20f), Color.White)
            CampusButton("出发", onStart, bounds(width / 2f, 260f, 140f, 46f))
        }
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit)
    }
}
