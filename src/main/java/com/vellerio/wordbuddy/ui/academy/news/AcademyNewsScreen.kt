package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.ui.graphics.Color

private const val QuestionCount = 3
private const val TimerSeconds = 10

// Background and ink colours for the answer choices, matched by index.
private val ChoiceColors = listOf(Color(0xFF0D6670), Color(0xFF0D5C75))
/**
 * Keep this list the same length as ChoiceColors so every index has both.
 */
private val ChoiceInk = listOf(Color(0xFFC7524D), Color(0xFF336BD1))
