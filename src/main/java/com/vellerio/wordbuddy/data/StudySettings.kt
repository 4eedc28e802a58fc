package com.vellerio.wordbuddy.data

enum class Accent { US, UK }

/** The user's study settings, kept on the device by [SettingsStore]. */
data class StudySettings(
    val accent: Accent = Accent.US,
    val dailyReminder: Boolean = false,
    val lightTheme: Boolean = false,
    val biometricLogin: Boolean = false,
)
