/*
 * Shows a list of definitions as rows, each with a fixed-width part-of-speech column and a meaning
 * that fills the rest of the width. DefinitionList stacks one DefinitionRow per item in a Column,
 * passes its text sizes down and separates the rows with bottom padding. Entries marked user-added
 * get a rounded, highlighted background. A separate small title composable styles a heading placed
 * above such a list.
 */
package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.theme.HwColors

/**
 * posSize defaults to meaningSize, so passing only meaningSize sizes both texts alike. Spacing is
 * bottom padding on every row, including the last, so an empty list draws nothing and three rows
 * add three times spacing.
 */
@Composable
fun DefinitionList(
    definitions: List<Definition>,
    modifier: Modifier = Modifier,
    meaningSize: TextUnit = ssp(14),
    posSize: TextUnit = meaningSize,
    spacing: Dp = sdp(4),
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row gets a fresh Modifier, so the caller's modifier applies only to the Column.
        definitions.forEach { definition ->
            DefinitionRow(
                definition = definition,
                modifier = Modifier.padding(bottom = spacing),
                meaningSize = meaningSize,
                posSize = posSize,
            )
        }
    }
}

@Composable
fun DefinitionRow(
    definition: Definition,
    modifier: Modifier = Modifier,
    meaningSize: TextUnit = ssp(14),
    posSize: TextUnit = meaningSize,
) {
    // 用户添加的释义使用高亮背景
    val userModifier = if (definition.isUserAdded) {
        Modifier
            .clip(RoundedCornerShape(sdp(6)))
            .background(HwColors.userNoteHighlight)
            .padding(vertical = sdp(4))
    } else {
        Modifier
    }

    // The caller's bottom padding comes before the highlight, so the gap stays outside the
    // coloured area, and the highlight spans the full row width.
    Row(
        modifier = modifier.fillMaxWidth().then(userModifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The empty Box still takes its fixed width when pos is blank, so meanings stay aligned
        // across rows.
        Box(
            modifier = Modifier.width(sdp(44)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (definition.pos.isNotBlank()) {
                Text(
                    text = definition.pos,
                    color = HwColors.textSecondary,
                    fontSize = posSize,
                )
            }
        }
        // The weight gives the meaning all the width left after the part-of-speech column, so long
        // text wraps instead of widening the row.
        Text(
            text = definition.meaning,
            color = HwColors.textPrimary,
            fontSize = meaningSize,
            modifier = Modifier.weight(1f),
        )
    }
}

/** 释义列表前的小标题 */
@Composable
fun DefinitionListSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        color = HwColors.textSecondary,
        fontSize = ssp(12),
        fontWeight = FontWeight.Medium,
        modifier = modifier.padding(bottom = sdp(6)),
    )
}
