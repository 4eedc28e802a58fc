/*
 * Plays one page of an animated promotion report, chosen by the current page value, by writing to
 * the shared Compose states passed in, then calls advance. Each branch sets ready to false first
 * and sets it back to true only after its animation ends.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.animation.ValueAnimator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CampusPromotionReportSequence(
    private val noticeRows: List<List<String>>,
    private val sounds: CampusAnswerSounds,
    private val ready: MutableState<Boolean>,
    private val page: MutableState<ReportPage>,
    private val narrator: AcademyNewsNarrator,
    private val typed: MutableState<String>,
    private val visibleRows: MutableIntState,
    private val grade: Int,
    private val highlight: MutableState<Boolean>,
    private val latestComplete: State<() -> Unit>
) {
    suspend fun run() {
        ready.value = false
        when (page.value) {
            ReportPage.Intro -> {
                // coroutineScope returns only when both the launched narration and the typing have
                // finished, so the 400 ms pause starts after the slower of the two.
                coroutineScope {
                    launch { narrator.read("发表结果啦！现在，让我们看一看到现在为止的成绩。") }
                    typePromotionLine(
                        line = "现在，让我们看一看\n到现在为止的成绩。",
                        sounds = sounds
                    ) { typed.value = it }
                }
                delay(400L)
                ready.value = true
                advance(ready, page, latestComplete)
            }
            ReportPage.Notice -> {
                delay(180L)
                // Counting starts from the current visibleRows value, so rows already shown are
                // not replayed. With three rows and none shown, the reveal takes about 180 + 3×380
                // ms.
                while (visibleRows.intValue < noticeRows.size) {
                    visibleRows.intValue++
                    sounds.goalTick()
                    delay(380L)
                }
                delay(250L)
                ready.value = true
                delay(3200L)
                advance(ready, page, latestComplete)
            }
            ReportPage.Grade -> {
                coroutineScope {
                    // Only grade 5 gets narration, and it runs at the same time as the blink.
                    if (grade == 5) launch { narrator.read("做的非常好啊") }
                    highlight.value = false
                    // Blink the grade highlight three times unless animations are disabled
                    if (ValueAnimator.areAnimatorsEnabled()) {
                        delay(180L)
                        repeat(3) {
                            highlight.value = true
                            delay(220L)
                            highlight.value = false
                            delay(220L)
                        }
                    }
                    // The highlight ends switched on, both after the blink and when animators are
                    // disabled.
                    highlight.value = true
                    delay(350L)
                }
                ready.value = true
                delay(3200L)
                advance(ready, page, latestComplete)
            }
        }
    }
}
