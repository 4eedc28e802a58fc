package com.vellerio.wordbuddy.ui.academy.legends

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.vellerio.wordbuddy.R

/**
 * Sound effects for the campus board: answer feedback, countdown ticks,
 * goal steps and stamps.
 */
internal class CampusAnswerSounds(context: Context) {
    /**
     * Two streams let a tick overlap one spoken or answer clip.
     */
    private val sounds = SoundPool.Builder().setMaxStreams(2)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
        .build()
    /**
     * Samples load asynchronously, so a play before loading finishes stays silent.
     */
    private val correct = sounds.load(context, R.raw.academy_news_correct, 1)
    private val wrong = sounds.load(context, R.raw.academy_news_wrong, 1)
    private val tick = sounds.load(context, R.raw.academy_news_tick, 1)
    private val stamp = sounds.load(context, R.raw.academy_campus_stamp, 1)
    private val goal = sounds.load(context, R.raw.academy_campus_goal_tick, 1)
    private val hurry = sounds.load(context, R.raw.academy_campus_hurry, 1)
    private val spoken = listOf(
        R.raw.academy_news_count_1,
        R.raw.academy_news_count_2,
        R.raw.academy_news_count_3,
        R.raw.academy_news_count_4,
        R.raw.academy_news_count_5,
    ).map { sounds.load(context, it, 1) }
    /**
     * 0 means no spoken clip is playing, matching SoundPool's failed-play id.
     */
    private var cue = 0

    /**
     * Ticks every second; numeric countdowns also speak the seconds left,
     * or play the hurry cue from five to three seconds when rushed.
     */
    fun countdown(seconds: Int, numeric: Boolean, rush: Boolean) {
        sounds.play(tick, 0.65f, 0.65f, 1, 0, 1f)
        val clip = when {
            !numeric -> null
            rush -> if (seconds in 3..5) hurry else null
            else -> spoken.getOrNull(seconds - 1)
        }
        if (clip != null) {
            // Stops the previous clip so two numbers never overlap.
            if (cue != 0) sounds.stop(cue)
            cue = sounds.play(clip, 1f, 1f, 1, 0, 1f)
        }
    }

    /** One soft step across a goal square. */
    fun goalTick() {
        sounds.play(goal, 1f, 1f, 1, 0, 1f)
    }

    fun stamp() {
        sounds.play(stamp, 0.82f, 0.82f, 1, 0, 1f)
    }

    /** Stops any spoken countdown before the answer sound. */
    fun play(isCorrect: Boolean) {
        if (cue != 0) sounds.stop(cue)
        // Clears the id so a later stop never targets a finished stream.
        cue = 0
        sounds.play(if (isCorrect) correct else wrong, 1f, 1f, 1, 0, 1f)
    }

    /**
     * After release, no method here can play again.
     */
    fun close() = sounds.release()
}
