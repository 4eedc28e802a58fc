/*
 * Shows the graduation result screen: a celebration backdrop, a scaled stage image with fireworks,
 * a student figure, labels for points and passed/total, and a corner menu. When showFinale is true
 * and the lifecycle is resumed, one effect starts two sound clips, runs a hop animation and a
 * narrator line, then calls onFinished. The hop Animatable is shared: the effect coroutine drives
 * it, and the layout reads hop.value to shift the student.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.media.MediaPlayer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator

import kotlin.math.min

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CampusGraduation(
    art: CampusArt,
    points: Int,
    passed: Int,
    total: Int,
    showFinale: Boolean,
    onFinished: () -> Unit,
    onRestart: () -> Unit,
    onExit: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Closed by the DisposableEffect below when the screen leaves composition or a new context
    // makes a new narrator.
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    // Lets the long-running effect call the newest onFinished without restarting when the caller
    // passes a new lambda.
    val latestFinished by rememberUpdatedState(onFinished)
    val hop = remember { Animatable(0f) }
    DisposableEffect(narrator) { onDispose { narrator.close() } }
    // When showFinale is false, the effect returns at once, so nothing plays and onFinished is
    // never called.
    LaunchedEffect(lifecycle, showFinale) {
        if (!showFinale) return@LaunchedEffect
        // The block is cancelled when the lifecycle drops below RESUMED and restarts from the top
        // on resume, so sounds, hop and narration all replay after a pause.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // MediaPlayer.create returns null when it fails, hence the safe calls; a missing clip
            // only skips that sound.
            val summary = MediaPlayer.create(context, R.raw.academy_campus_summary)
            val applause = MediaPlayer.create(context, R.raw.academy_campus_applause)
            try {
                summary?.setVolume(0.34f, 0.34f)
                summary?.start()
                applause?.setVolume(0.6f, 0.6f)
                applause?.start()
                // coroutineScope waits for both children: the hop takes 2 × (290 + 290 + 450) =
                // 2060 ms, while the narration path takes at least 3700 ms plus whatever read
                // spends.
                coroutineScope {
                    // The graduate hops twice while the narrator speaks.
                    launch {
                        // Resets a hop that a cancelled earlier run may have left mid-air.
                        hop.snapTo(0f)
                        repeat(2) {
                            hop.animateTo(5f, tween(290, easing = LinearOutSlowInEasing))
                            hop.animateTo(0f, tween(290, easing = FastOutLinearInEasing))
                            delay(450)
                        }
                    }
                    delay(700)
                    narrator.read("\u606d\u559c\u4f60\u5927\u5b66\u6bd5\u4e1a\uff0c\u6821\u56ed\u4f20\u5947\u901a\u5173\uff01")
                    delay(3_000)
                }
                // Reached only if the whole sequence completes; cancellation skips it.
                latestFinished()
            } finally {
                // Runs on both completion and cancellation, so the players are released each time.
                summary?.release(); applause?.release(); narrator.stop()
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        CelebrationBackdrop()
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)) {
            CampusFrame { width ->
            // Scale the 722-wide stage design to the frame width.
            val scale = min((width - 20f) / 722f, 1.04f)
            val board = bounds(
                width / 2f,
                195f,
                722f * scale,
                357f * scale
            )
            CampusFireworks(board, true)
            Image(
                art.image("graduation_stage"),
                "\u795d\u8d3a\u5927\u5b66\u6bd5\u4e1a\uff0c\u6821\u56ed\u4f20\u5947\u901a\u5173",
                board,
                contentScale = ContentScale.FillBounds
            )
            // Reading hop.value here recomposes this image on each animation frame; at the peak, 5
            // design units are subtracted from its offset.
            Image(
                art.image("graduation_student"),
                "\u6234\u5b66\u58eb\u5e3d\u3001\u6367\u7740\u6bd5\u4e1a\u8bc1\u4e66\u7684\u6bd5\u4e1a\u751f",
                bounds(
                    width / 2f,
                    (17f - hop.value) * scale + 195f,
                    114f * scale,
                    184f * scale
                ),
                contentScale = ContentScale.FillBounds
            )
            // Both labels share the vertical offset 152 × scale + 195 and scale their font by the
            // same factor as the artwork.
            ResultLabel(
                "\u7d2f\u8ba1\u5f97\u5206  " + formatPoints(points),
                bounds(width / 2f - 77f * scale, 152f * scale + 195f, 176f * scale, scale * 34f),
                sp(16f * scale),
                Color(0xFF641425)
            )
            ResultLabel(
                "\u6bd5\u4e1a\u8003  " + passed + " / " + total,
                bounds(width / 2f + 103f * scale, 152f * scale + 195f, 138f * scale, scale * 34f),
                sp(scale * 15f),
                Color(0xFF521D21)
            )
            }
        }
        // Drawn last in the outer Box, so it sits above the backdrop and frame and gets no cutout
        // padding.
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit, onRestart = onRestart)
    }
}
