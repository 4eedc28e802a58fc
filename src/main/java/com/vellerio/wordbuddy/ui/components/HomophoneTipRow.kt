package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.data.WordHomophoneLiker
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import kotlinx.coroutines.launch

/**
 * One homophone memory tip: its text and author, a star that likes or unlikes it ([onClickStar])
 * with the like count, and, when [loadLikers] is given, a "N 人点赞" link that pages in who liked it.
 */
@Composable
fun HomophoneTipRow(
    homophone: WordHomophone,
    onClickStar: () -> Unit,
    loadLikers: (suspend (Int) -> HomophoneLikersPage)?,
) {
    val scope = rememberCoroutineScope()
    val likers = remember(homophone.id, homophone.likeCount) { mutableStateListOf<WordHomophoneLiker>() }
    val nextOffset = remember(homophone.id, homophone.likeCount) { mutableStateOf<Int?>(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val loadMore: () -> Unit = {
        val offset = nextOffset.value
        if (loadLikers != null && offset != null) scope.launch {
            runCatching { loadLikers(offset) }
                .onSuccess { page -> likers += page.items; nextOffset.value = page.nextOffset; error.value = null }
                .onFailure { error.value = it.message ?: "加载失败" }
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.sdp())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(homophone.content, Modifier.weight(1f), color = Stellar.onSurface, fontSize = 15.ssp())
            Icon(
                if (homophone.likedByMe) Icons.Filled.Star else Icons.Outlined.StarBorder,
                if (homophone.likedByMe) "取消点赞" else "点赞",
                Modifier.size(22.sdp()).clickable(onClick = onClickStar),
                tint = Stellar.gold,
            )
            Text("${homophone.likeCount}", color = Stellar.gold, fontSize = 12.ssp())
        }
        Text("— ${homophone.authorName}", color = Stellar.onSurfaceVariant, fontSize = 11.ssp())
        if (loadLikers != null && homophone.likeCount > 0) {
            if (likers.isEmpty()) {
                Text("${homophone.likeCount} 人点赞", Modifier.clickable(onClick = loadMore), color = Stellar.cyan, fontSize = 11.ssp())
            } else {
                Text("点赞：" + likers.joinToString("、") { it.nickname }, color = Stellar.onSurfaceVariant, fontSize = 11.ssp())
                if (nextOffset.value != null) {
                    Text("更多", Modifier.clickable(onClick = loadMore), color = Stellar.cyan, fontSize = 11.ssp())
                }
            }
        }
        error.value?.let { Text(it, color = Stellar.pink, fontSize = 11.ssp()) }
    }
}
