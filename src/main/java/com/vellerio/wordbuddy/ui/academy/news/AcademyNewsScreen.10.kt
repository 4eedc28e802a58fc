package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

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
    // The box takes the label's place in frame coordinates, and the text is centred inside it;
    // textAlign also centres each line when the text wraps.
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

/**
 * Writing intValue rather than value avoids boxing; any composable that read this state
 * recomposes.
 */
private fun setGameIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setGameLoad(target: MutableState<NewsLoad>, value: NewsLoad) {
    target.value = value
}

private fun setGameStep(target: MutableIntState, value: Int) {
    target.intValue = value
}

/**
 * Readers are notified only by assigning a list; changing the current list in place would not
 * notify them.
 */
private fun setGameAnswers(target: MutableState<List<NewsAnswer>>, value: List<NewsAnswer>) {
    target.value = value
}

// Releases the narrator and the audio player when the game leaves the composition.
private fun narrationEffect(
    narrator: AcademyNewsNarrator,
    audio: AcademyNewsAudio,
    disposable: DisposableEffectScope,
): DisposableEffectResult = disposable.onDispose {
    narrator.shutdown()
    audio.release()
}

private fun setQuestionIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setQuestionTime(target: MutableLongState, value: Long) {
    target.longValue = value
}

private fun setQuestionStep(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setChoiceIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setResultIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}
