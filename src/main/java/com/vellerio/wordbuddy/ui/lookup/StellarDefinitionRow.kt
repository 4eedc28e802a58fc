package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * One sense on the definitions card: the part of speech in cyan, then the meaning; the user's own
 * notes ([isUserAdded]) show their meaning in gold.
 */
@Composable
fun StellarDefinitionRow(definition: Definition, isUserAdded: Boolean = false) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.sdp()),
        verticalAlignment = Alignment.Top,
    ) {
        if (definition.pos.isNotBlank()) {
            Text(definition.pos, color = Stellar.cyan, fontSize = 14.ssp(), fontWeight = FontWeight.Bold)
        }
        Text(
            definition.meaning,
            modifier = Modifier.weight(1f),
            color = if (isUserAdded) Stellar.gold else Stellar.onSurface,
            fontSize = 16.ssp(),
            lineHeight = 24.ssp(),
        )
    }
}
