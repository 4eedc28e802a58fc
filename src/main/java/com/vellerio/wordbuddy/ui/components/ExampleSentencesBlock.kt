/*
 * Shows a caption, then each example's English sentence with the headword bolded in the accent
 * color above its chinese text. The compact flag shrinks font sizes, line heights and gaps.
 * highlightHeadword picks the span: a case-insensitive match bounded by non-letters, else the
 * first match anywhere, else no styling.
 */
package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.vellerio.wordbuddy.data.ExampleSentence
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.theme.HwColors
import com.vellerio.wordbuddy.ui.theme.hwColors

@Composable
fun ExampleSentencesBlock(
    word: String,
    examples: List<ExampleSentence>,
    compact: Boolean = false,
) {
    // Returning here also skips the caption, so an empty list draws nothing at all.
    if (examples.isEmpty()) return
    val accent = hwColors().accentBlue
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "\u65e5\u5e38\u4f8b\u53e5",
            color = HwColors.textSecondary,
            fontSize = (if (compact) 11 else 12).ssp,
        )
        Spacer(modifier = Modifier.height(8.sdp))
        examples.forEachIndexed { index, ex ->
            val enFs = (if (compact) 13 else 15).ssp
            val zhFs = (if (compact) 12 else 14).ssp
            val enLh = (if (compact) 24 else 28).ssp
            val zhLh = (if (compact) 22 else 26).ssp
            // Keyed on sentence, word and accent, so the annotated string is rebuilt only when one
            // of them changes.
            val highlighted = remember(ex.english, word, accent) {
                highlightHeadword(ex.english, word, accent)
            }
            Text(
                text = highlighted,
                color = HwColors.textPrimary,
                fontSize = enFs,
                lineHeight = enLh,
            )
            Spacer(modifier = Modifier.height(if (compact) 6.sdp else 8.sdp))
            Text(
                text = ex.chinese,
                color = HwColors.textSecondary,
                fontSize = zhFs,
                lineHeight = zhLh,
            )
            // The gap goes only between examples, never after the last one.
            if (index < examples.lastIndex) {
                Spacer(modifier = Modifier.height((if (compact) 20 else 28).sdp))
            }
        }
    }
}

/**
 * Bolds [word] in [sentence] with [accent], preferring a whole-word match and
 * falling back to the first case-insensitive occurrence.
 */
fun highlightHeadword(sentence: String, word: String, accent: Color): AnnotatedString {
    // Blank headwords leave the sentence unstyled.
    val w = word.trim()
    if (w.isEmpty()) {
        return buildAnnotatedString { append(sentence) }
    }
    // The search runs on lowercased copies so case is ignored, while the slices below come from
    // the original sentence to keep its casing.
    val lower = sentence.lowercase()
    val key = w.lowercase()
    var idx = lower.indexOf(key)
    while (idx >= 0) {
        val end = idx + key.length
        // A match is whole-word when both neighbours are non-letters or string edges; for "cat" in
        // "concat cat", index 3 fails on 'n' and the loop stops at 7.
        val leftOk = idx == 0 || !sentence[idx - 1].isLetter()
        val rightOk = end >= sentence.length || !sentence[end].isLetter()
        if (leftOk && rightOk) break
        idx = lower.indexOf(key, idx + 1)
    }
    // With no whole-word match idx is -1 here, so the first plain hit is used, e.g. "run" inside
    // "running".
    if (idx < 0) idx = lower.indexOf(key)
    if (idx < 0) {
        return buildAnnotatedString { append(sentence) }
    }
    val end = idx + key.length
    return buildAnnotatedString {
        append(sentence.substring(0, idx))
        withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
            append(sentence.substring(idx, end))
        }
        append(sentence.substring(end))
    }
}
