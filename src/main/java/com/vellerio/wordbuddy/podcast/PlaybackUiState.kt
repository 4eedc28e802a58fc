/*
 * Immutable playback snapshot whose defaults mean nothing loaded: null ids, empty titles, not
 * playing, and zero position, duration and sleep timer.
 */
package com.vellerio.wordbuddy.podcast

data class PlaybackUiState(
    val showId: String? = null,
    val episodeId: String? = null,
    val title: String = "",
    val showTitle: String = "",
    val isPlaying: Boolean = false,
    val buffering: Boolean = false,
    val isLive: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val sleepMinutes: Int = 0,
    val sleepRemainingMs: Long = 0L,
)
