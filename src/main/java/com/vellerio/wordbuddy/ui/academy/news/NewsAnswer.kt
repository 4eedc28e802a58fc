/*
 * Records one answer: a nullable choice, whether it was correct, and its points.
 */
package com.vellerio.wordbuddy.ui.academy.news

internal data class NewsAnswer(val choice: Int?, val correct: Boolean, val points: Int)
