package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.strings
import com.vellerio.wordbuddy.ui.academy.media.AcademyMapTap
import com.vellerio.wordbuddy.ui.academy.media.AcademyQuestionImage
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlin.math.min

/** Question types answered by filling slots with pieces, in order; the rest are answered by one tap. */
private val SlotTypes = setOf("sortOrder", "glyphTap", "binSort", "pairLink")

/**
 * The touch and find-objects papers. A map question is answered by tapping a region and a hunt by
 * finding every object in the picture. Slot questions hand out the body's "pieces" shuffled; they
 * are tapped into the slots, and the filled slots joined make the answer. Every other type shows
 * its choices as tiles and a tap answers.
 */
@Composable
internal fun NewsFrame.TouchPaper(
    width: Float,
    paper: CampusPaper,
    question: AcademyQuestion,
    questionType: String,
    ask: String,
    prepared: Boolean,
    enabled: Boolean,
    onReady: (Boolean) -> Unit,
    onAnswer: (String) -> Unit,
) {
    val hunt = questionType == "findObjects"
    // Only a hunt waits for its picture before the clock starts.
    LaunchedEffect(question.id) { if (!hunt) onReady(true) }
    Box(bounds(width / 2f, 40f, 0.86f * width, 64f), contentAlignment = Alignment.Center) {
        Text(ask, color = if (paper == CampusPaper.Objects) CampusGold else Color.White, fontSize = sp(22f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
    }
    when {
        hunt -> Box(bounds(width / 2f, 226f, min(0.7f * width, 420f), 292f)) {
            AcademyQuestionImage(question, enabled && prepared, onAnswer, onReady, modifier = Modifier.fillMaxSize())
        }
        !prepared -> Unit
        questionType == "mapTap" -> Box(bounds(width / 2f, 230f, min(0.8f * width, 460f), 290f), contentAlignment = Alignment.Center) {
            AcademyMapTap(question, enabled, onAnswer)
        }
        questionType in SlotTypes -> SlotPuzzle(width, question, enabled, onAnswer)
        else -> Row(bounds(width / 2f, 230f, 0.9f * width, 60f), horizontalArrangement = Arrangement.spacedBy(dp(10f), Alignment.CenterHorizontally)) {
            question.choices.forEach { choice -> PaperTile(choice, enabled, false) { onAnswer(choice) } }
        }
    }
}

@Composable
private fun NewsFrame.SlotPuzzle(width: Float, question: AcademyQuestion, enabled: Boolean, onAnswer: (String) -> Unit) {
    // The body lists the pieces in their right order; without them the right answer's characters are used.
    val correct = remember(question.id) {
        question.body.optJSONArray("pieces").strings().ifEmpty { question.choices[question.answerIndex].map(Char::toString) }
    }
    val tray = rememberSaveable(question.id) { ArrayList(correct.shuffled()) }
    val slots = rememberSaveable(question.id) { ArrayList(List(correct.size) { "" }) }
    val selected = rememberSaveable(question.id) { mutableStateOf<Int?>(null) }
    // Bumped after every move, since the slot list itself is not observable.
    var moves by remember(question.id) { mutableIntStateOf(0) }
    val complete = remember(question.id) { derivedStateOf { moves; slots.none(String::isEmpty) } }
    val current = rememberUpdatedState<AcademyQuestion?>(question)
    LaunchedEffect(complete.value) { if (complete.value) onAnswer(slots.joinToString("")) }
    Row(bounds(width / 2f, 150f, 0.9f * width, 56f), horizontalArrangement = Arrangement.spacedBy(dp(8f), Alignment.CenterHorizontally)) {
        moves
        tray.forEachIndexed { index, piece ->
            // A piece is spent once as many copies of it sit in the slots as stand before it in the tray.
            val spent = slots.count { it == piece } > tray.take(index).count { it == piece }
            PaperTile(if (spent) "" else piece, enabled && !spent, selected.value == index) { selected.value = index; moves++ }
        }
    }
    Row(bounds(width / 2f, 250f, 0.9f * width, 56f), horizontalArrangement = Arrangement.spacedBy(dp(8f), Alignment.CenterHorizontally)) {
        slots.indices.forEach { index ->
            val action = CampusTouchSlotAction(index, slots[index].isNotEmpty(), !enabled, slots, correct, tray, complete, correct.size, selected, current)
            PaperTile(slots[index].ifEmpty { "＿" }, enabled, false, "第 ${index + 1} 格") { action(); moves++ }
        }
    }
}

@Composable
private fun NewsFrame.PaperTile(text: String, enabled: Boolean, selected: Boolean, label: String? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(dp(6f))
    Box(
        Modifier.size(dp(52f))
            .background(if (selected) CampusGold else PaperIvory, shape)
            .border(dp(2f), PaperInk, shape)
            .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = PaperInk, fontSize = sp(if (text.length > 2) 14f else 24f), fontWeight = FontWeight.Bold, maxLines = 2, textAlign = TextAlign.Center)
    }
}

/**
 * One tap on a slot: a filled slot hands its piece back to the tray, an empty one takes the piece
 * selected in the tray. Nothing moves once every slot is full, on a locked slot, past the shown
 * slots, or when no question is current.
 */
internal fun dragIntoSlots(
    index: Int,
    present: Boolean,
    locked: Boolean,
    slots: ArrayList<String>,
    correct: List<String>,
    pieces: List<String>,
    complete: State<Boolean>,
    visible: Int,
    selected: MutableState<Int?>,
    current: State<AcademyQuestion?>,
) {
    if (complete.value || locked || index !in 0 until min(visible, correct.size) || current.value == null) return
    if (present) {
        slots[index] = ""
        return
    }
    val piece = selected.value?.let(pieces::getOrNull) ?: return
    slots[index] = piece
    selected.value = null
}
