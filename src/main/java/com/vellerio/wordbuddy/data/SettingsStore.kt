package com.vellerio.wordbuddy.data

import android.content.Context

/** The study settings and the last active notebook, kept in the app's preferences. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("study_settings", Context.MODE_PRIVATE)

    fun loadSettings(): StudySettings = StudySettings(
        accent = runCatching { Accent.valueOf(prefs.getString("accent", null) ?: "") }.getOrDefault(Accent.US),
        dailyReminder = prefs.getBoolean("dailyReminder", false),
        lightTheme = prefs.getBoolean("lightTheme", false),
        biometricLogin = prefs.getBoolean("biometricLogin", false),
    )

    fun saveSettings(settings: StudySettings) {
        prefs.edit()
            .putString("accent", settings.accent.name)
            .putBoolean("dailyReminder", settings.dailyReminder)
            .putBoolean("lightTheme", settings.lightTheme)
            .putBoolean("biometricLogin", settings.biometricLogin)
            .apply()
    }

    fun loadActiveNotebookId(): Long = prefs.getLong("activeNotebookId", 0L)

    fun saveActiveNotebookId(id: Long) {
        prefs.edit().putLong("activeNotebookId", id).apply()
    }

    /** The card last studied in a notebook, so card mode can reopen it there. */
    fun loadStudyScene(notebookId: Long): StudyScene? {
        val wordId = prefs.getLong("scene.$notebookId.word", 0L)
        if (wordId == 0L) return null
        return StudyScene(notebookId, wordId, prefs.getString("scene.$notebookId.text", "").orEmpty(), prefs.getLong("scene.$notebookId.at", 0L))
    }

    fun saveStudyScene(scene: StudyScene) {
        prefs.edit()
            .putLong("scene.${scene.notebookId}.word", scene.wordId)
            .putString("scene.${scene.notebookId}.text", scene.wordText)
            .putLong("scene.${scene.notebookId}.at", scene.updatedAtMillis)
            .apply()
    }

    /** Starter words a guest deleted stay hidden from the guest notebook. */
    fun guestDeletedStarterWords(): Set<String> = prefs.getStringSet("guestDeletedStarter", emptySet()).orEmpty()

    fun markGuestStarterWordDeleted(text: String) {
        prefs.edit().putStringSet("guestDeletedStarter", guestDeletedStarterWords() + text.lowercase()).apply()
    }
}
