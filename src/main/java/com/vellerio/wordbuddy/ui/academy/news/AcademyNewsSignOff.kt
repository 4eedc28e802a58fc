/*
 * Plays the news sign-off: each SignOffLine is spoken in order while its caption is revealed, then
 * onContinue runs once all lines are done. Progress lives in remembered state, so when the screen
 * is paused and resumed the loop continues from the current line instead of restarting. During
 * StudioHandoff the two presenters walk toward each other and bow twice. The drawing block reads
 * the step and bow animations on each frame. Field lines switch the stage and caption layout and
 * show the reporter.
 */
package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun NewsSignOff(
    audio: AcademyNewsAudio,
    onContinue: () -> Unit,
    knowledge: @Composable NewsFrame.(Boolean) -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // rememberUpdatedState lets finish call the latest onContinue without restarting the effect
    // when the lambda changes.
    val finish by rememberUpdatedState(onContinue)
    var index by remember { mutableIntStateOf(0) }
    // Holds how much of the caption is revealed; it is set by the sayWithCaptions callback and
    // reset to 0 at each line.
    var visible by remember { mutableIntStateOf(0) }
    var speaking by remember { mutableStateOf(false) }
    val step = remember { Animatable(0f) }
    val bow = remember { Animatable(0f) }

    LaunchedEffect(lifecycle, audio) {
        audio.beginSignOff()
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // index only advances after a line completes, so a line cut off by leaving RESUMED is
            // replayed on resume.
            while (index < SignOffLine.entries.size) {
                val line = SignOffLine.entries[index]
                visible = 0
                speaking = true
                try {
                    // coroutineScope waits for the handoff animation as well as the speech before
                    // the line counts as finished.
                    coroutineScope {
                        if (line == SignOffLine.StudioHandoff) {
                            launch {
                                step.snapTo(0f)
                                bow.snapTo(0f)
                                step.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
                                // The second bow is shallower; each bow dips for 140 ms, rises for
                                // 160 ms and then pauses for 60 ms.
                                listOf(1f, 0.75f).forEach { depth ->
                                    bow.animateTo(depth, tween(140))
                                    bow.animateTo(0f, tween(160))
                                    delay(60)
                                }
                            }
                        }
                        audio.sayWithCaptions(
                            line.caption,
                            { audio.speak(line.clip) },
                            { visible = it },
                        )
                    }
                } finally {
                    // Leaving RESUMED cancels the line mid-way; the presenter stops talking either way.
                    speaking = false
                }
                delay(280)
                index++
            }
            finish()
        }
    }

    // After the last line index equals entries.size, so it is clamped to keep showing the final
    // line.
    val line = SignOffLine.entries[index.coerceAtMost(SignOffLine.entries.lastIndex)]
    val field = line == SignOffLine.FieldDone || line == SignOffLine.FieldHandoff
    NewsStage(!field) {
        knowledge(this, line != SignOffLine.FieldDone)
        val s = step.value
        val b = bow.value
        // At s = 1, walk is 179, so the female moves from x 177 to 356 and the male from 847 to
        // 668.
        val walk = s * 179f
        val y = 530f + 13f * b
        val scale = 2.96f * (1f + 0.22f * s)
        Presenter(NewsPresenter.Female, 177f + walk, y, scale, !field && speaking, field, b * -19f)
        Presenter(NewsPresenter.Male, 847f - walk, y, scale, false, field, b * 19f)
        if (field) {
            Presenter(NewsPresenter.Reporter, 512f, 268f, 3.4444444f, speaking)
        }
        NewsCaption(
            line.caption,
            visible,
            if (field) 790f else 512f,
            if (field) 136f else 151f,
            if (field) 430f else 800f,
            if (field) 181f else 113f,
            field,
        )
    }
}
