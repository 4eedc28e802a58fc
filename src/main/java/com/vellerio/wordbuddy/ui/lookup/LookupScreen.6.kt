package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.ui.components.HomophoneTipRow
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * Shows native definitions, the user's supplements, up to three homophone tips and an edit link;
 * the edit link renders even when every list is empty.
 */
@Composable
private fun DefinitionCard(
    definitions: List<Definition>,
    userDefinitions: List<Definition> = emptyList(),
    onEdit: () -> Unit,
    homophones: List<WordHomophone> = emptyList(),
    onSelectHomophone: (Long) -> Unit = {},
    loadHomophoneLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
) {
    // 词条自带释义：不含自建词条。
    val nativeDefinitions = remember(definitions) { definitions.filterNot { it.isUserAdded } }
    // 我的补充：展示侧再过滤空占位；为空时退回 definitions 中的自建词条。
    val supplementDefinitions = remember(definitions, userDefinitions) {
        // Prefers non-blank user-added entries from userDefinitions. Only if none survive does it
        // fall back to user-added entries in definitions, and those are not checked for blank
        // meanings.
        userDefinitions.filter { it.isUserAdded && it.meaning.isBlank().not() }
            .ifEmpty { definitions.filter { it.isUserAdded } }
    }
    // Homophones don't count here, so a word with tips but no definitions still shows the
    // placeholder.
    val hasDefinitionContent = nativeDefinitions.isNotEmpty() || supplementDefinitions.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .stellarGlass()
            .padding(18.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (hasDefinitionContent.not()) {
            Text("暂无释义", color = Stellar.onSurfaceVariant, fontSize = 16.ssp)
        } else {
            nativeDefinitions.forEachIndexed { index, definition ->
                if (index > 0) Spacer(Modifier.height(12.sdp))
                StellarDefinitionRow(definition)
            }
            // 我的补充：与 native 之间用细线 + 小标签分隔。
            if (supplementDefinitions.isNotEmpty()) {
                // The divider and label only appear when native rows sit above; with no native
                // rows, supplements start at the top with no header.
                if (nativeDefinitions.isNotEmpty()) {
                    Spacer(Modifier.height(14.sdp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Stellar.outline.copy(alpha = 0.35f)),
                    )
                    Spacer(Modifier.height(10.sdp))
                    Text(
                        text = "我的补充",
                        color = Stellar.onSurfaceVariant,
                        fontSize = 11.ssp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.08.em,
                    )
                    Spacer(Modifier.height(10.sdp))
                }
                supplementDefinitions.forEachIndexed { index, definition ->
                    if (index > 0) Spacer(Modifier.height(12.sdp))
                    StellarDefinitionRow(definition, isUserAdded = true)
                }
            }
        }
        // 谐音助记：最多展示 3 条。
        if (homophones.isNotEmpty()) {
            Spacer(Modifier.height(14.sdp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Stellar.gold.copy(alpha = 0.35f)),
            )
            Spacer(Modifier.height(10.sdp))
            Text(
                text = "谐音助记",
                color = Stellar.gold,
                fontSize = 11.ssp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.08.em,
            )
            Spacer(Modifier.height(10.sdp))
            // Any homophones past the third are dropped here; with five, only indexes 0–2 render.
            homophones.take(3).forEachIndexed { index, homophone ->
                if (index > 0) Spacer(Modifier.height(8.sdp))
                // Each row gets a loader already bound to its homophone id, so the row only
                // supplies the page number. It stays null when no loader was passed.
                HomophoneTipRow(
                    homophone = homophone,
                    onClickStar = { onSelectHomophone(homophone.id) },
                    loadLikers = loadHomophoneLikers?.let { load -> { page -> load(homophone.id, page) } },
                )
            }
        }
        Spacer(Modifier.height(14.sdp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Stellar.outline.copy(alpha = 0.35f)),
        )
        // The whole full-width row is the tap target, although its content is pushed to the end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.sdp).clickable(onClick = onEdit),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it names the action.
            Icon(Icons.Outlined.Edit, null, Modifier.size(14.sdp), Stellar.cyan)
            Spacer(Modifier.width(4.sdp))
            Text("编辑释义", color = Stellar.cyan, fontSize = 11.ssp, fontWeight = FontWeight.Bold, letterSpacing = 0.1.em)
        }
    }
}
