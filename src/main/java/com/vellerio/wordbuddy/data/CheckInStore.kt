package com.vellerio.wordbuddy.data

import android.content.Context

/** The last points and streak the server reported, kept in the app's preferences for the next start. */
class CheckInStore(context: Context) {
    private val prefs = context.getSharedPreferences("check_in", Context.MODE_PRIVATE)

    fun load(): CheckInState = CheckInState(
        totalPoints = prefs.getInt("totalPoints", 0),
        streakDays = prefs.getInt("streakDays", 0),
        lastCheckInDate = prefs.getString("lastCheckInDate", null),
    )

    fun applyRemoteRaw(totalPoints: Int, streakDays: Int, lastCheckInDate: String?) {
        prefs.edit()
            .putInt("totalPoints", totalPoints)
            .putInt("streakDays", streakDays)
            .putString("lastCheckInDate", lastCheckInDate)
            .apply()
    }
}
