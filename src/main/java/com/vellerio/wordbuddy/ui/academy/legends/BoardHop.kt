package com.vellerio.wordbuddy.ui.academy.legends

/** A counter in flight: the column it starts on, the columns it passes, and the die value. */
internal data class BoardHop(val origin: Int, val path: List<Int>, val die: Int)
