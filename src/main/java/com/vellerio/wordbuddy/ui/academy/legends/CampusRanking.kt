/*
 * Shows a full-screen overlay with the top of the campus leaderboard and the player's own rank.
 * One effect loads both values into three state holders, which the panel renders. The leaderboard
 * is fetched first and the personal rank second. A failure in the first is recorded but does not
 * prevent the second. The list area shows an error, a loading line, an empty line or the rows, in
 * that order of priority.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.vellerio.wordbuddy.data.academy.AcademyLeaderboard
import com.vellerio.wordbuddy.data.academy.AcademyLeaderboardEntry
import com.vellerio.wordbuddy.data.academy.CampusScores
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import java.io.IOException

/** The campus history: the best players and the player's own place, over the screen beneath. */
@Composable
fun CampusRanking(scores: CampusScores, onClose: () -> Unit) {
    // Staying null means "still loading" unless failure is set.
    var board by remember { mutableStateOf<AcademyLeaderboard?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var mine by remember { mutableStateOf<PersonalRank>(PersonalRank.Loading) }
    // Keyed on scores, so a different CampusScores instance reloads both values. Only IOException
    // is caught here, so any other exception escapes the effect.
    LaunchedEffect(scores) {
        try {
            board = scores.leaderboard()
        } catch (error: IOException) {
            // If the exception has no message, a fixed fallback text is shown instead.
            failure = error.message ?: "排行榜暂时无法加载"
        }
        mine = try {
            // A null from personalRank means the player is not on the board. An entry is wrapped
            // as Ranked.
            scores.personalRank()?.let(PersonalRank::Ranked) ?: PersonalRank.Unranked
        } catch (_: IOException) {
            PersonalRank.Unavailable
        }
    }
    // The dark, partly transparent backdrop covers the whole screen beneath.
    Box(Modifier.fillMaxSize().background(Color(0xE6081B33))) {
        CampusFrame { width ->
            val shape = RoundedCornerShape(dp(10f))
            // The panel width is the smaller of 86% of the frame width and 560. A width of 800
            // gives 560, and a width of 500 gives 430.
            Column(
                bounds(width / 2f, 195f, minOf(0.86f * width, 560f), 350f)
                    .background(Color(0xFF0E3460), shape)
                    .border(dp(2f), CampusGold, shape)
                    .padding(dp(10f)),
                verticalArrangement = Arrangement.spacedBy(dp(4f)),
            ) {
                Text("校园传奇 · 历史记录", color = CampusGold, fontSize = sp(22f), fontWeight = FontWeight.Bold)
                // The value is copied into a local so that the Ranked branch can smart-cast and
                // read rank.entry.
                val ownLine = when (val rank = mine) {
                    PersonalRank.Loading -> "我的排名：查询中…"
                    PersonalRank.Unavailable -> "我的排名：暂时无法查询"
                    PersonalRank.Unranked -> "我的排名：暂未上榜"
                    is PersonalRank.Ranked -> "我的排名：第 ${rank.entry.rank} 名 · ${rank.entry.points} 分"
                }
                Text(ownLine, color = Color.White, fontSize = sp(16f))
                // Weight gives the list all the height left between the header lines and the close
                // button, and long lists scroll inside it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    val rows = board?.top
                    // A failure is checked first because board stays null after an error, which
                    // would otherwise look like loading.
                    when {
                        // orEmpty is needed because a delegated var cannot be smart-cast after the
                        // null check.
                        failure != null -> Text(failure.orEmpty(), color = Color(0xFFFFB7B1), fontSize = sp(16f))
                        rows == null -> Text("正在加载…", color = Color.White, fontSize = sp(16f))
                        rows.isEmpty() -> Text("还没有人上榜", color = Color.White, fontSize = sp(16f))
                        else -> rows.forEach { RankingRow(it) }
                    }
                }
                // Closing is left entirely to the caller.
                CampusButton("关闭", onClose)
            }
        }
    }
}

/**
 * Draws one leaderboard line. The current player's entry is highlighted, and the four column
 * weights add up to 1.
 */
@Composable
private fun NewsFrame.RankingRow(entry: AcademyLeaderboardEntry) {
    val color = if (entry.isCurrent) CampusGold else Color.White
    Row(Modifier.fillMaxWidth().height(dp(26f)), horizontalArrangement = Arrangement.spacedBy(dp(10f))) {
        Text("${entry.rank}", color = color, fontSize = sp(16f), fontWeight = FontWeight.Bold, modifier = Modifier.weight(.12f))
        Text(entry.nickname, color = color, fontSize = sp(16f), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(.4f))
        // A missing graduation leaves its column blank rather than printing null.
        Text(entry.graduation.orEmpty(), color = color, fontSize = sp(14f), maxLines = 1, modifier = Modifier.weight(.2f))
        Text("${entry.points} 分", color = color, fontSize = sp(16f), maxLines = 1, modifier = Modifier.weight(.28f))
    }
}
