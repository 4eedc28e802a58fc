/*
 * Lists the phases of a pool round; ordinals follow declaration order.
 */
package com.vellerio.wordbuddy.ui.academy.legends

enum class PoolPhase { Ready, Rolling, Cleared, Failed }
