package com.vellerio.wordbuddy.ui.academy.legends

/**
 * Declaration order fixes ordinal values.
 */
internal enum class ReportPage { Intro, Notice, Grade }
