/*
 * Sealed states of the user's own leaderboard standing; only Ranked carries data, an entry.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.data.academy.AcademyLeaderboardEntry

internal sealed interface PersonalRank {
    data object Loading : PersonalRank
    data object Unavailable : PersonalRank
    data object Unranked : PersonalRank
    data class Ranked(val entry: AcademyLeaderboardEntry) : PersonalRank
}
