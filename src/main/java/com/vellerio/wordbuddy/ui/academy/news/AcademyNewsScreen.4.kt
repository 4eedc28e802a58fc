package com.vellerio.wordbuddy.ui.academy.news

import android.content.Context
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.CampusScores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

private fun readLoad(state: MutableState<NewsLoad>): NewsLoad = state.value

private fun readQuestionIndex(state: MutableIntState): Int = state.intValue

private fun readAnswers(state: MutableState<List<NewsAnswer>>): List<NewsAnswer> = state.value

private fun readRound(state: MutableIntState): Int = state.intValue

fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readOtherFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeOtherFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setFlagOn(state: MutableState<Boolean>) {
    writeFlag(state, true)
}

private fun setFlagOff(state: MutableState<Boolean>) {
    writeOtherFlag(state, false)
}

private fun incrementRound(state: MutableIntState) {
    writeRound(state, readRound(state) + 1)
}

private fun invokeWithZeros(callback: (Int, Int, Int) -> Unit) {
    callback(0, 0, 0)
}

private fun reportAnswerCounts(
    callback: (Int, Int, Int) -> Unit,
    index: Int,
    answersState: MutableState<List<NewsAnswer>>,
) {
    val answers = readAnswers(answersState)
    // Reports the index, the number of correct answers and the total answered, for example (2, 1,
    // 3).
    callback(index, answers.count { it.correct }, answers.size)
}

private fun submitAnswer(
    question: AcademyQuestion,
    scope: CoroutineScope,
    answersState: MutableState<List<NewsAnswer>>,
    questionIndexState: MutableIntState,
    scores: CampusScores,
    uid: String,
    context: Context,
    selectedIndex: Int?,
) {
    // Only one answer is accepted per question: the answer list must be exactly as long as the
    // current index. A repeated submit before the index advances is ignored.
    if (readAnswers(answersState).size != readQuestionIndex(questionIndexState)) return
    // A null selection matches only when answerIndex is also null.
    val correct = selectedIndex == question.answerIndex
    // The answer is recorded locally before the action is launched. A correct answer scores at
    // least 1000: points 600 gives 1000, points 1500 gives 1500. A wrong answer scores 0.
    writeAnswers(
        answersState,
        readAnswers(answersState) + NewsAnswer(selectedIndex, correct, if (correct) maxOf(1000, question.points) else 0),
    )
    // UNDISPATCHED runs the action in the caller's thread up to its first suspension point.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        newsGameAnswerAction(scores, uid, question, selectedIndex, context)
    }
}

private fun advanceQuestionIndex(state: MutableIntState) {
    writeQuestionIndex(state, readQuestionIndex(state) + 1)
}

@Composable
private fun NewsLoadScene(load: NewsLoad, onRetry: () -> Unit, onSkip: () -> Unit) = NewsStage {
    QuizHosts()
    SceneLabel("新闻问题", 512f, 714f, 500f, 50f, 29f, Color(0xFF198C80))
    when (load) {
        NewsLoad.Loading -> {
            CircularProgressIndicator(bounds(512f, 330f, 62f, 62f), color = newsGold)
            SceneLabel("正在加载今天的新闻题", 512f, 140f, 920f, 140f, 48f)
        }
        else -> {
            // Every state other than Loading shows retry and skip. Only Insufficient gets its own
            // message.
            SceneLabel(if (load == NewsLoad.Insufficient) "今天已审核的新闻题还不足3道" else "今日新闻暂时无法加载", 512f, 140f, 920f, 140f, 48f)
            NewsButton("重试", bounds(365f, 512f, 180f, 84f), onRetry)
            NewsButton("跳过新闻", bounds(659f, 512f, 235f, 84f), onSkip)
        }
    }
}
