/*
 * Plays a quiz's sounds through three channels. Short effects and spoken countdown numbers share
 * one SoundPool, music runs on one long-lived MediaPlayer that plays the theme and then a looped
 * background, and each spoken clip gets its own MediaPlayer that the caller suspends on until it
 * finishes. resume and pause flip `active`, which every effect checks. beginSignOff drops the
 * music and keeps resume from bringing it back. close releases everything, after which resume and
 * pause do nothing.
 */
package com.vellerio.wordbuddy.ui.academy.news

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.data.WordBuddyApi
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class AcademyNewsAudio(private val context: Context) {
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private val effects = SoundPool.Builder()
        .setMaxStreams(6)
        .setAudioAttributes(attributes)
        .build()
    private val correct = effects.load(context, R.raw.academy_news_correct, 1)
    private val wrong = effects.load(context, R.raw.academy_news_wrong, 1)
    private val clear = effects.load(context, R.raw.academy_news_clear, 1)
    private val timerTick = effects.load(context, R.raw.academy_news_tick, 1)
    private val titleThud = effects.load(context, R.raw.academy_title_thud, 1)
    private val key = effects.load(context, R.raw.academy_news_key, 1)
    /**
     * Index 0 holds count 1, so speakCount can map seconds straight to `seconds - 1`.
     */
    private val numbers = buildList {
        add(R.raw.academy_news_count_1)
        add(R.raw.academy_news_count_2)
        add(R.raw.academy_news_count_3)
        add(R.raw.academy_news_count_4)
        add(R.raw.academy_news_count_5)
    }.map { effects.load(context, it, 1) }
    private var active = false
    private var closed = false
    private var inSignOff = false
    // Begin with the theme; drop to the looped background once it ends.
    private var playingTheme = true
    private var voiceStream = NO_SOUND
    private var music: MediaPlayer? = null

    /**
     * Because start() returns Unit, the elvis branch runs only when no player exists, for example
     * on first resume or after the theme ended while paused.
     */
    fun resume(startMusic: Boolean = true) {
        if (closed) return
        active = true
        effects.autoResume()
        if (startMusic && !inSignOff) {
            music?.start() ?: startMusic()
        }
    }

    fun pause() {
        if (closed) return
        active = false
        effects.autoPause()
        music?.pause()
    }

    private fun startMusic() {
        val resource = if (playingTheme) R.raw.academy_news_theme else R.raw.academy_news_background
        // create returns null when it fails, which leaves `music` null so the next resume tries
        // again.
        music = MediaPlayer.create(context, resource, attributes, 0)?.apply {
            val volume = if (playingTheme) 0.85f else 0.7f
            setVolume(volume, volume)
            isLooping = !playingTheme
            // The identity check ignores a callback from a player that was already replaced. Only
            // the theme ever switches, because the background loops and does not complete.
            setOnCompletionListener { player ->
                if (music === player && playingTheme) {
                    playingTheme = false
                    player.release()
                    music = null
                    // If the theme ends while paused, the background starts on the next resume
                    // instead.
                    if (active) startMusic()
                }
            }
            start()
        }
    }

    fun thud() {
        play(titleThud, 0.95f)
    }

    fun type() {
        play(key, 0.62f)
    }

    fun tick(rate: Float = 1f) {
        play(timerTick, 0.7f, rate = rate)
    }

    fun correct() {
        play(correct, 0.95f)
    }

    fun wrong() {
        play(wrong, 1f)
    }

    fun timeout() {
        play(wrong, 0.9f)
    }

    fun clear() {
        play(clear, 1f)
    }

    /** Marks the start of an answer's countdown with a tick. */
    fun startTimer() {
        tick()
    }

    /**
     * Plays the result of [answer] and holds while it shows: longest after a correct answer,
     * shortest after a timeout.
     */
    internal suspend fun answer(answer: NewsAnswer) {
        // Cuts off any narration first so the result sound does not play over it.
        stopVoice()
        if (answer.choice == null) timeout()
        else if (answer.correct) correct() else wrong()
        delay(
            when {
                answer.correct -> 2_700L
                answer.choice == null -> 1_300L
                else -> 1_650L
            },
        )
    }

    /**
     * For example, speakCount(3) plays numbers[2]. Values outside 1..5, such as 0 or 6, make
     * getOrNull return null and play nothing.
     */
    fun speakCount(seconds: Int) {
        numbers.getOrNull(seconds - 1)?.let(::voice)
    }

    fun beginSignOff() {
        inSignOff = true
        stopVoice()
        music?.release()
        music = null
    }

    suspend fun speak(resource: Int) {
        val player = MediaPlayer.create(context, resource, attributes, 0) ?: return
        player.playSpeech()
    }

    suspend fun speak(clip: String) {
        val player = MediaPlayer()
        try {
            context.assets.openFd("academy/news/$clip.m4a").use { file ->
                player.setDataSource(file.fileDescriptor, file.startOffset, file.length)
            }
            player.setAudioAttributes(attributes)
            player.prepare()
        } catch (error: IOException) {
            player.release()
            return
        }
        player.playSpeech()
    }

    // Streams the phrase from the web speech service under the server setting; returns false when
    // it cannot be prepared or played in time.
    @Suppress("TooGenericExceptionCaught")
    suspend fun speakMandarin(text: String): Boolean {
        val encoded = URLEncoder.encode(text, Charsets.UTF_8.name())
        val url = "${WordBuddyApi.serverBaseUrl().trimEnd('/')}/gettts?lan=zh&text=$encoded&spd=4&source=web"
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(attributes)
            player.setDataSource(url)
            // Preparing gets 5 seconds. A timeout yields null and a player error yields false, and
            // both return false below.
            val prepared = withTimeoutOrNull(5_000) {
                suspendCancellableCoroutine { continuation ->
                    player.setOnPreparedListener {
                        if (continuation.isActive) continuation.resume(true)
                    }
                    player.setOnErrorListener { _, _, _ ->
                        if (continuation.isActive) continuation.resume(false)
                        true
                    }
                    player.prepareAsync()
                }
            }
            if (prepared != true) return false
            val duration = player.duration.toLong()
            // The playback limit is the duration plus 5 seconds, clamped to 20–120 seconds. A
            // 3,000 ms clip gives 8,000, which rises to 20,000. An unknown duration of -1 gives
            // 4,999, which also rises to 20,000.
            withTimeoutOrNull((duration + 5_000).coerceIn(20_000, 120_000)) {
                player.awaitSpeech()
            } == true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        } finally {
            // The player is released on every path, including success, timeout and cancellation.
            player.release()
        }
    }

    private suspend fun MediaPlayer.playSpeech() {
        try {
            awaitSpeech()
        } finally {
            release()
        }
    }

    /**
     * The coroutine resumes with true on completion and false on error. The error listener returns
     * true, so the completion listener is not called as well.
     */
    private suspend fun MediaPlayer.awaitSpeech(): Boolean = suspendCancellableCoroutine { continuation ->
        setOnCompletionListener { if (continuation.isActive) continuation.resume(true) }
        setOnErrorListener { _, _, _ -> if (continuation.isActive) continuation.resume(false); true }
        start()
    }

    fun stopVoice() {
        // Once closed, the SoundPool has been released, so only the stream ID is cleared.
        if (!closed && voiceStream != NO_SOUND) effects.stop(voiceStream)
        voiceStream = NO_SOUND
    }

    private fun voice(sample: Int) {
        // Stopping the previous number first keeps two countdown voices from overlapping.
        stopVoice()
        voiceStream = play(sample, 1f)
    }

    /**
     * Returns the SoundPool stream ID, or NO_SOUND (0) while inactive. A zero ID is what stopVoice
     * treats as nothing to stop.
     */
    private fun play(sample: Int, volume: Float, rate: Float = 1f) =
        if (active) effects.play(sample, volume, volume, 1, 0, rate) else NO_SOUND

    fun close() {
        // pause has to run before `closed` is set, because pause returns early once closed.
        pause()
        closed = true
        music?.release()
        music = null
        effects.release()
    }

    private companion object {
        const val NO_SOUND = 0
    }
}
