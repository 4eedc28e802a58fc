package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.ui.academy.AcademyPlayerAvatar

// Draws both hosts at fixed positions; the one matching activePresenter is highlighted.
@Composable
private fun NewsFrame.QuizHosts(
    activePresenter: NewsPresenter? = null,
    reverseChain: Boolean = false
) {
    // With a null activePresenter neither host is highlighted; both hosts share the same y and
    // scale, so only their x positions differ.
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
    frame.SceneLabel("得分 $score", 168f, 42f, 161f, 54f, 28f)
}
