package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.ui.academy.legends.CampusGoalHud

@Composable private fun NewsFrame.QuestionHud(player: Int) {
    QuestionPlayerHud(player)
}

// Stage content of a news question: progress, hosts, prompt, timer and choices.
@Composable private fun NewsFrame.QuestionContent(
    answers: List<NewsAnswer>,
    presenter: NewsPresenter,
    answer: NewsAnswer?,
    question: AcademyQuestion,
    finished: Boolean,
    answering: Boolean,
    text: String,
    fullText: String,
    size: Float,
    revealed: Int,
    timeLeft: Int,
    onChoose: (Int) -> Unit,
) {
    // The 3 matches the count in the finished panel.
    CampusGoalHud(1024f, 3, answers.map(NewsAnswer::correct), finished, 42f, 1.9f)
    if (finished) {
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
        // A finished quiz shows only the summary, with no timer, choices or label.
        return
    }
    // No presenter is passed while answering; the second flag is true only on a timeout.
    QuizHosts(if (answering) null else presenter, answer != null && answer.choice == null)
    Box(bounds(512f, 147f, 930f, 142f), contentAlignment = Alignment.Center) {
        // Before any character is revealed, the short text is shown in gold in place of fullText.
        if (revealed == 0) {
            Text(
                text,
                color = newsGold,
                fontSize = sp(54f),
                fontWeight = FontWeight.Black,
            )
        } else {
            // The part of the text past the revealed length is drawn transparent.
            val revealedText = remember(fullText, revealed) {
                buildAnnotatedString {
                    append(fullText)
                    if (revealed < fullText.length) {
                        // Transparent rather than truncated text keeps the full text's layout, so
                        // lines don't rewrap as more characters appear. The guard also keeps the
                        // range valid when revealed reaches or passes the length.
                        addStyle(SpanStyle(color = Color.Transparent), revealed, fullText.length)
                    }
                }
            }
            Text(
                revealedText,
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .clearAndSetSemantics { contentDescription = fullText },
                style = TextStyle(
                    color = Color.White,
                    fontSize = sp(size),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = sp(size * 1.15f),
                ),
            )
        }
    }
    Timer(timeLeft)
    question.choices.forEachIndexed { index, choiceText ->
        // Choices are locked while answering without a recorded answer.
        val disabled = answering && answer == null
        val selected = answer?.takeIf { it.choice == index }
        ChoicePanel(index, choiceText, disabled, selected) { onChoose(index) }
    }
    if (answer != null && answer.choice == null) TimeoutStamp()
    SceneLabel(
        when {
            // Order matters: a null choice reads as timed out before correctness is checked.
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
