/*
 * Top leaderboard entries plus the optional entry for the current user.
 */
package com.vellerio.wordbuddy.data.academy

data class AcademyLeaderboard(
  val top: List<AcademyLeaderboardEntry>,
  val current: AcademyLeaderboardEntry?,
)
