/*
 * Holds a balance plus optional image credits. Both are nullable.
 */
package com.vellerio.wordbuddy.ui.gifts

/**
 * imageCredits defaults to null, so callers may pass only the balance.
 */
data class PaidOutcome(val balance: Int?, val imageCredits: Int? = null)
