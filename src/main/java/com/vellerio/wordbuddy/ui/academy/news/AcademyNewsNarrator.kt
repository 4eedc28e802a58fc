package com.vellerio.wordbuddy.ui.academy.news

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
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
      })
      initialized.complete(true)
      return
    }
    initialized.complete(false)
  }

  suspend fun read(text: String) {
    val ready = withTimeoutOrNull(1_500) { initialized.await() } ?: return
    if (!ready) return
    val tts = engine ?: return
    // Caps one utterance at 14 s; the timeout cancels the wait and stops the engine.
    withTimeoutOrNull(14_000) {
      suspendCancellableCoroutine<Unit> { continuation ->
        val id = UUID.randomUUID().toString()
        pending[id] = continuation
        continuation.invokeOnCancellation {
          // Silence the engine once no utterance is left waiting.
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
    val continuation = pending.remove(id) ?: return
    continuation.resume(Unit)
  }
}
