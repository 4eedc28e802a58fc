/*
 * Grades a round of answers and plays its result screen. campusGrade counts the correct answers.
 * The summary composable combines the grade with a stage palette, a narrator and two stamp
 * animations, and hands them to playCampusRoundSummary. That playback restarts each time the
 * screen resumes. The layout draws the stage art, headings, an animated grade stamp and a menu.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

/** A round all right is excellent, half or more right is progress, anything less is practice. */
internal fun campusGrade(results: List<Boolean>): CampusGrade {
    // Each true entry counts as one correct answer.
    val right = results.count { it }
    return when {
        // The non-empty check keeps an empty round from counting as all right. An empty round
        // still lands in Progressing, because 0 * 2 >= 0.
        results.isNotEmpty() && right == results.size -> CampusGrade.Excellent
        // This means half or more. With 3 of 5 right, 6 >= 5 gives Progressing, while 2 of 5 gives
        // 4 < 5 and falls to Practicing.
        right * 2 >= results.size -> CampusGrade.Progressing
        else -> CampusGrade.Practicing
    }
}

/**
 * The round's result in the stage's colours: how many were right and the grade stamp, with the
 * jingle and the spoken advice. A promotion plays the clear jingle and fireworks instead.
 */
@Composable
internal fun CampusRoundSummary(
    art: CampusArt,
    stage: String,
    results: List<Boolean>,
    promotion: Boolean,
    onExit: () -> Unit,
    onComplete: () -> Unit,
) {
    // Using the application context keeps the narrator from holding the activity.
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    // The result of NarratorDisposable is what Compose disposes when the summary leaves
    // composition or the narrator changes.
    DisposableEffect(narrator) { NarratorDisposable(narrator) }
    // The stamp starts enlarged and invisible. Both values are only changed by
    // playCampusRoundSummary.
    val stampScale = remember { Animatable(1.8f) }
    val stampAlpha = remember { Animatable(0f) }
    // This lets the long-running effect call the newest onComplete without restarting.
    val latestComplete = rememberUpdatedState(onComplete)
    val grade = campusGrade(results)
    val palette = SummaryPalette.forStage(stage)
    LaunchedEffect(lifecycle) {
        // Playback is cancelled when the screen drops below RESUMED. It runs from the start again
        // on the next resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            playCampusRoundSummary(context, promotion, narrator, stampScale, stampAlpha, grade, latestComplete)
        }
    }
    Box(Modifier.fillMaxSize().background(Color(0xFFF3E9D2))) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)) {
            CampusFrame { width ->
                Image(art.image(palette.image), null, bounds(width / 2f, 195f, width, CampusHeight), contentScale = ContentScale.FillBounds)
                // Fireworks appear for a promotion or an all-correct round.
                if (promotion || grade == CampusGrade.Excellent) CampusFireworks(bounds(width / 2f, 195f, width, CampusHeight))
                ResultLabel(if (promotion) "升学考试合格" else "本轮成绩", bounds(width / 2f, 62f, 0.7f * width, 50f), sp(32f), palette.lettering)
                ResultLabel("答对 ${results.count { it }} / ${results.size} 道", bounds(width / 2f, 128f, 0.7f * width, 40f), sp(24f), palette.detail)
                val shape = RoundedCornerShape(dp(10f))
                Box(
                    bounds(width / 2f, 235f, 230f, 96f)
                        .graphicsLayer {
                            scaleX = stampScale.value
                            scaleY = stampScale.value
                            alpha = stampAlpha.value
                            rotationZ = -6f
                        }
                        .border(dp(5f), palette.lettering, shape),
                ) {
                    ResultLabel(grade.label, Modifier.fillMaxSize(), sp(44f), palette.lettering)
                }
            }
        }
        // The menu sits in the outer box, so the display-cutout padding does not apply to it.
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit)
    }
}
