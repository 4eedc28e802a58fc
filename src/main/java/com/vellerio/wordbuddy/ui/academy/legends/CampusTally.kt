/*
 * Immutable pair of counts, asked and correct, compared by value.
 */
package com.vellerio.wordbuddy.ui.academy.legends

data class CampusTally(val asked: Int, val correct: Int)
