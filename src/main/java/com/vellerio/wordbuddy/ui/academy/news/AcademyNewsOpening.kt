/*
 * Plays a scripted news-show opening. It builds a fixed list of spoken lines from the current date
 * and hour, then a lifecycle-bound coroutine walks through them one at a time, speaking each line
 * while its caption is typed out. The shared state (index, captionCount, speaking and showClock)
 * decides which presenters are drawn, which of them animate, where the caption sits and whether
 * the date and clock titles show. After the loop has passed every line, onContinue is called.
 */
package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.R
import java.time.LocalDateTime
import kotlin.math.min
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun NewsOpening(audio: AcademyNewsAudio, onContinue: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The time is remembered so that the date text and the lines list, which is keyed on it, stay
    // fixed across recompositions.
    val now = remember { LocalDateTime.now() }
    val weekdays = "一二三四五六日"
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the
    // seven-character string, and Sunday picks its last character.
    val weekday = weekdays[now.dayOfWeek.value - 1]
    val dateText = "${now.monthValue}月${now.dayOfMonth}日 星期$weekday"
    val clockPeriod = if (now.hour < 12) "上午" else "下午"
    // Maps the 24-hour clock onto 1 to 12. Hour 0 gives (11 % 12) + 1 = 12, hour 12 gives (23 %
    // 12) + 1 = 12, and hour 13 gives (24 % 12) + 1 = 1.
    val displayHour = ((now.hour + 11) % 12) + 1
    val clockText = "$clockPeriod    ${displayHour}时${now.minute}分"
    val lines = remember(audio, now) {
        // The greeting uses its own hour bands: 5 to 10, 11 to 17, and everything else, including
        // hours 18 to 4. These bands differ from the noon split used for clockPeriod.
        val greetingRes = when (now.hour) {
            in 5..10 -> R.raw.academy_news_greeting_morning
            in 11..17 -> R.raw.academy_news_greeting_noon
            else -> R.raw.academy_news_greeting_evening
        }
        listOf(
            OpeningLine(
                stage = OpeningStage.Greeting,
                speak = { audio.speak(greetingRes) }
            ),
            OpeningLine(
                stage = OpeningStage.Date,
                speak = {
                    audio.speak("month_${now.monthValue}")
                    audio.speak("day_${now.dayOfMonth}")
                    audio.speak("weekday_${now.dayOfWeek.value}")
                }
            ),
            OpeningLine(
                stage = OpeningStage.Title,
                speak = {
                    audio.speak(R.raw.academy_news_opening_title)
                }
            ),
            OpeningLine(
                stage = OpeningStage.Studio,
                caption = "这里是陈溶和张燕。",
                speak = { audio.speak("hosts") }
            ),
            OpeningLine(
                stage = OpeningStage.Studio,
                caption = "节目开始之前，先播送新闻。",
                speak = { audio.speak("before_news") }
            ),
            OpeningLine(
                stage = OpeningStage.Studio,
                caption = "我们看看实况转播现场。",
                speak = { audio.speak("to_field") }
            ),
            OpeningLine(
                stage = OpeningStage.Field,
                caption = "您好！\n这里是实况转播现场。",
                speak = { audio.speak(R.raw.academy_news_field_hello) }
            ),
            OpeningLine(
                stage = OpeningStage.Field,
                caption = "现在播送最新消息。\n请用○和×回答。",
                speak = { audio.speak(R.raw.academy_news_field_voice) }
            )
        )
    }
    // repeatOnLifecycle cancels the block when the screen leaves RESUMED and restarts it on
    // return. Because index is remembered outside the block, playback resumes at the interrupted
    // line, which starts over from the beginning. The 700 ms pause only happens while index is
    // still 0.
    var index by remember { mutableIntStateOf(0) }
    var showClock by remember { mutableStateOf(false) }
    var captionCount by remember { mutableIntStateOf(0) }
    var speaking by remember { mutableStateOf(false) }
    LaunchedEffect(lifecycle, lines) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (index == 0) delay(700)
            showClock = true
            while (index < lines.size) {
                val line = lines[index]
                // Resetting the count makes each new caption start empty rather than showing the
                // previous line's length.
                captionCount = 0
                // 首次切到现场前先停顿一下
                if (line.stage == OpeningStage.Field) {
                    // getOrNull returns null at index 0, so a Field line at the start would also
                    // get the pause.
                    val previous = lines.getOrNull(index - 1)
                    if (previous == null || previous.stage != OpeningStage.Field) delay(400)
                }
                speaking = true
                // The finally block clears speaking even when a lifecycle pause cancels the
                // speech, so no presenter is left animating.
                try {
                    audio.sayWithCaptions(line.caption, line.speak) { captionCount = it }
                } finally {
                    speaking = false
                }
                delay(250)
                index += 1
            }
            onContinue()
        }
    }
    // Once the loop finishes, index equals lines.size. Clamping keeps the lookup on the last line.
    val stage = lines[index.coerceAtMost(lines.lastIndex)].stage
    // While speaking, the female presenter animates on every non-Field line, and the male
    // presenter only on Greeting and Title lines.
    NewsOpeningStage(stage == OpeningStage.Field) { width ->
        Presenter(
            NewsPresenter.Female,
            0.32f * width, 529.2f, 2.67f,
            speaking && stage != OpeningStage.Field
        )
        Presenter(
            NewsPresenter.Male,
            width * 0.68f, 529.2f, 2.67f,
            speaking && (stage == OpeningStage.Greeting || stage == OpeningStage.Title)
        )
        if (stage == OpeningStage.Field) {
            Presenter(
                NewsPresenter.Reporter,
                width * 0.5f, 287.28f, 2.92f,
                speaking
            )
        }
        val line = lines[index.coerceAtMost(lines.lastIndex)]
        // On Field lines the caption moves to the upper right (x at 0.74 of width, y at 0.26 of
        // the frame, width capped at 395). Otherwise it is centred near the bottom at 0.86 of the
        // width.
        NewsCaption(
            line.caption,
            captionCount,
            width * (if (stage == OpeningStage.Field) 0.74f else 0.5f),
            FrameHeight * (if (stage == OpeningStage.Field) 0.26f else 0.91f),
            if (stage == OpeningStage.Field) min(0.44f * width, 395f) else 0.86f * width,
            if (stage == OpeningStage.Field) 166f else 106f,
            stage == OpeningStage.Field
        )
        // The titles need both the initial delay to have ended and one of the first three stages
        // to be showing.
        if (showClock && (stage == OpeningStage.Greeting || stage == OpeningStage.Title || stage == OpeningStage.Date)) {
            // The date font shrinks on narrow stages. At width 1100 it is min(116, 100) = 100.
            OpeningTitle(
                text = dateText,
                stageWidth = width, centerY = 120.96f, height = 131f, size = min(116f, width / 11f)
            )
            OpeningTitle(
                text = clockText,
                stageWidth = width, centerY = 287.28f, height = 106f, size = 97f
            )
        }
    }
}

@Composable
private fun NewsFrame.OpeningTitle(
    text: String,
    stageWidth: Float,
    centerY: Float,
    height: Float,
    size: Float
) {
    // Centres a box spanning 96% of the stage width on the given vertical centre.
    Box(
        modifier = bounds(stageWidth / 2f, centerY, 0.96f * stageWidth, height),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color(0xFFD8D8D8),
            fontSize = sp(size),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Speech runs in a child coroutine while the caption advances one character every 42 ms.
 * coroutineScope returns only after both have finished, so a 10-character caption takes at least
 * about 420 ms even if the audio is shorter.
 */
internal suspend fun AcademyNewsAudio.sayWithCaptions(
    line: String,
    speak: suspend () -> Unit,
    onCaption: (Int) -> Unit
) = coroutineScope {
    launch { speak() }
    line.forEachIndexed { index, character ->
        onCaption(index + 1)
        // Whitespace, including the newline, still advances the count but triggers no typing call.
        if (!character.isWhitespace()) type()
        delay(42)
    }
}
