package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps the speak button pressed while a pointer is down and speaks once it is released inside.
internal suspend fun AwaitPointerEventScope.awaitWordRowSpeakTap(
  onSpeak: () -> Unit,
  speakPressed: MutableState<Boolean>,
) {
  // Counts a press even if an enclosing handler already consumed the down.
  awaitFirstDown(requireUnconsumed = false)
  speakPressed.value = true
  val up = waitForUpOrCancellation()
  speakPressed.value = false
  // null means cancelled, so nothing is spoken.
  if (up != null) {
    onSpeak()
  }
}
