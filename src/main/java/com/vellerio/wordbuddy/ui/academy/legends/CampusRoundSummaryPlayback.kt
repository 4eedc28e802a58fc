package com.vellerio.wordbuddy.ui.academy.legends

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays the summary jingle and the stamp animation, reads the grade advice unless this is a
 * promotion, then invokes the latest completion callback. The player and narrator are always
 * cleaned up, even when cancelled.
 */
internal suspend fun playCampusRoundSummary(
    context: Context,
    promotion: Boolean,
    narrator: AcademyNewsNarrator,
    stampScale: Animatable<Float, AnimationVector1D>,
    stampAlpha: Animatable<Float, AnimationVector1D>,
    grade: CampusGrade,
    onComplete: State<() -> Unit>,
) {
    // MediaPlayer.create returns null when the player cannot be prepared, so every later call on
    // it is null-safe and the round still runs silently.
    val summarySound = MediaPlayer.create(
        context,
        if (promotion) R.raw.academy_news_clear else R.raw.academy_campus_summary,
    )
    try {
        summarySound?.setVolume(0.34f, 0.34f)
        summarySound?.start()
        // coroutineScope returns only after all launched children finish, so completion waits for
        // the animations and the 5000 ms hold.
        coroutineScope {
            launch {
                stampScale.animateTo(0.98f, tween(230))
                stampScale.animateTo(1f, tween(50))
            }
            launch { stampAlpha.animateTo(1f, tween(200)) }
            if (!promotion) launch {
                // 360 ms starts narration after the stamp settles (230 + 50 = 280 ms) and the fade
                // ends (200 ms).
                delay(360)
                narrator.read(grade.advice)
            }
            delay(5000)
        }
        // The value is read here, so the newest callback runs rather than the one present at
        // start.
        onComplete.value()
    } finally {
        // Runs on cancellation too, so sound and narration never outlive the summary.
        summarySound?.release()
        narrator.stop()
    }
}
