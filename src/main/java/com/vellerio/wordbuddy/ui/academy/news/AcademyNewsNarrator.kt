package com.vellerio.wordbuddy.ui.academy.news

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

class AcademyNewsNarrator(context: Context) {
  private val main = Handler(Looper.getMainLooper())
  private val pending = ConcurrentHashMap<String, CancellableContinuation<Unit>>()
  private val initialized = CompletableDeferred<Boolean>()
  /** Each utterance's clock: told the offset in its text that speech has reached. */
  private val clocks = ConcurrentHashMap<String, (Int) -> Unit>()
  /**
   * Posting defers initialize until the constructor has returned and engine is assigned; after
   * close() engine is null, so initialize returns early.
   */
  private var engine: TextToSpeech? = TextToSpeech(context.applicationContext) { status ->
    main.post { initialize(status) }
  }

  private fun initialize(status: Int) {
    val engine = engine ?: return
    if (status == TextToSpeech.SUCCESS && engine.setLanguage(Locale.SIMPLIFIED_CHINESE) >= TextToSpeech.LANG_AVAILABLE) {
      engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onDone(utteranceId: String) { complete(utteranceId) }
        @Deprecated("Implemented for TextToSpeech engines using the legacy callback.")
        override fun onError(utteranceId: String) { complete(utteranceId) }
        override fun onError(utteranceId: String, errorCode: Int) { complete(utteranceId) }
        override fun onStop(utteranceId: String, interrupted: Boolean) { complete(utteranceId) }
        override fun onStart(utteranceId: String) = Unit
        override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) {
          main.post { clocks[utteranceId]?.invoke(end) }
        }
      })
      initialized.complete(true)
      return
    }
    initialized.complete(false)
  }

  suspend fun read(text: String) = read(text, null)

  /**
   * Reads [text] like [read]; [onClock] gets the offset in [text] that speech has reached, and the
   * whole length once speech ends, fails or no engine is ready.
   */
  suspend fun say(text: String, onClock: (Int) -> Unit) {
    try {
      read(text, onClock)
    } finally {
      onClock(text.length)
    }
  }

  /** Suspends until no utterance is left speaking. */
  suspend fun awaitIdle() {
    while (pending.isNotEmpty()) delay(50)
  }

  /** Starts reading [text] without waiting for it; nothing is said while the engine is not ready. */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun speak(text: String) {
    if (initialized.isCompleted && initialized.getCompleted()) engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
  }

  private suspend fun read(text: String, onClock: ((Int) -> Unit)?) {
    val ready = withTimeoutOrNull(1_500) { initialized.await() } ?: return
    if (!ready) return
    val tts = engine ?: return
    // Caps one utterance at 14 s; the timeout cancels the wait and stops the engine.
    withTimeoutOrNull(14_000) {
      suspendCancellableCoroutine<Unit> { continuation ->
        val id = UUID.randomUUID().toString()
        pending[id] = continuation
        onClock?.let { clocks[id] = it }
        continuation.invokeOnCancellation {
          // Silence the engine once no utterance is left waiting.
          clocks.remove(id)
          if (pending.remove(id) != null) main.post { if (pending.isEmpty()) engine?.stop() }
        }
        // QUEUE_FLUSH drops any earlier utterance, which then reports onStop. A rejected speak
        // resumes at once.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) complete(id)
      }
    }
  }

  fun stop() {
    engine?.stop()
    pending.keys.forEach(::complete)
  }

  /** The same as [close]. */
  fun release() = close()

  fun close() {
    stop()
    engine?.shutdown()
    engine = null
    // No effect if initialization already completed.
    initialized.complete(false)
  }

  private fun complete(id: String) {
    // Removing before resuming makes each continuation resume only once, even when onDone and
    // onStop both fire or stop() races a callback.
    clocks.remove(id)
    val continuation = pending.remove(id) ?: return
    continuation.resume(Unit)
  }
}
