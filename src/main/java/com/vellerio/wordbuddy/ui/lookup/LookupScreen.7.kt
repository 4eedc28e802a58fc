package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import com.vellerio.wordbuddy.data.ExampleSentence
import com.vellerio.wordbuddy.ui.components.highlightHeadword
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * 例句卡片：英文例句（高亮词头）、中文译文，以及一个朗读按钮，点击时调用 [onClick]。
 */
@Composable
private fun ExampleCard(
    headword: String,
    sentence: ExampleSentence,
    onClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "例句",
            color = Stellar.onSurfaceVariant,
            fontSize = 11.ssp(),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.12.em
        )
        // stellarGlass comes before padding so the glass surface covers the padded area and the
        // text sits inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .stellarGlass()
                .padding(18.sdp()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = highlightHeadword(sentence.english, headword, Stellar.headword),
                color = Stellar.onSurface,
                fontSize = 16.ssp(),
                lineHeight = 26.ssp()
            )
            // The inner column has no spacedBy, so spacing between its rows comes only from these
            // spacers.
            Spacer(Modifier.height(10.sdp()))
            Text(
                text = sentence.chinese,
                color = Stellar.onSurfaceVariant.copy(alpha = 0.85f),
                fontSize = 14.ssp(),
                lineHeight = 22.ssp()
            )
            Spacer(Modifier.height(14.sdp()))
            // The whole row is the tap target, so tapping the icon or the label both call onClick.
            // Clickable merges the row's child semantics, so the label text also names the button
            // for accessibility.
            Row(
                modifier = Modifier.clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // contentDescription is null because the "朗读" text next to it already labels this
                // button.
                Icon(
                    Icons.Filled.PlayCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.sdp()),
                    tint = Stellar.cyan
                )
                Spacer(Modifier.width(6.sdp()))
                Text(
                    "朗读",
                    color = Stellar.cyan,
                    fontSize = 11.ssp(),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
