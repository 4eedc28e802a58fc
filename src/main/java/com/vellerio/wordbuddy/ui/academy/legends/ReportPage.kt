package com.vellerio.wordbuddy.ui.academy.legends

/**
 * Private to this file; declaration order fixes ordinal values.
 */
private enum class ReportPage { Intro, Notice, Grade }
