package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.data.HomophoneLikersPage
import com.vellerio.wordbuddy.data.WordHomophone
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/** Part-of-speech choices for a new note. */
private val NotePositions = listOf("n.", "v.", "adj.", "adv.", "phr.")

/** Adds the typed note under the chosen part of speech as a user-added definition and clears the text. */
internal fun commitComposeNote(
    draftNotes: SnapshotStateList<Definition>,
    noteText: MutableState<String>,
    selectedPos: MutableState<String>,
) {
    val text = noteText.value.trim()
    if (text.isEmpty()) return
    draftNotes += Definition(selectedPos.value, text, isUserAdded = true)
    noteText.value = ""
}

/**
 * Edits a word's meanings: each definition's text can be changed or removed, [canEditNotes] adds
 * the user's own notes, and a homophone memory tip can be written under the tips already given.
 * [onSave] gets the edited definitions and the new tip (blank when none was written).
 */
@Composable
fun EditMeaningDialog(
    word: String,
    definitions: List<Definition>,
    onDismiss: () -> Unit,
    onSave: (List<Definition>, String) -> Unit,
    homophones: List<WordHomophone> = emptyList(),
    onToggleHomophoneLike: (Long) -> Unit = {},
    loadHomophoneLikers: (suspend (Long, Int) -> HomophoneLikersPage)? = null,
    canEditNotes: Boolean = true,
) {
    val draft = remember(definitions) { definitions.toMutableStateList() }
    val noteText = remember { mutableStateOf("") }
    val selectedPos = remember { mutableStateOf(NotePositions.first()) }
    val tip = remember { mutableStateOf("") }
    val addNote = remember(draft) { CommitComposeNoteAction(draft, noteText, selectedPos) }
    StellarDialogColumn(title = "编辑释义 · $word", onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.sdp()),
        ) {
            draft.forEachIndexed { index, definition ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.sdp())) {
                    Text(definition.pos, color = if (definition.isUserAdded) Stellar.gold else Stellar.cyan, fontSize = 13.ssp())
                    DialogField(definition.meaning, { draft[index] = definition.copy(meaning = it) }, "释义 ${index + 1}", Modifier.weight(1f))
                    Icon(Icons.Outlined.Close, "删除释义 ${index + 1}", Modifier.size(20.sdp()).clickable { draft.removeAt(index) }, tint = Stellar.onSurfaceVariant)
                }
            }
            if (canEditNotes) {
                Text("我的补充", color = Stellar.onSurfaceVariant, fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(12.sdp())) {
                    NotePositions.forEach { pos ->
                        Text(
                            pos,
                            Modifier.clickable { selectedPos.value = pos },
                            color = if (pos == selectedPos.value) Stellar.cyan else Stellar.onSurfaceVariant,
                            fontSize = 13.ssp(),
                            fontWeight = if (pos == selectedPos.value) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.sdp())) {
                    DialogField(noteText.value, { noteText.value = it }, "写下你的释义…", Modifier.weight(1f))
                    DialogButton("添加", onClick = addNote)
                }
            }
            Text("谐音助记", color = Stellar.gold, fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
            homophones.forEach { homophone ->
                HomophoneTipRow(
                    homophone = homophone,
                    onClickStar = { onToggleHomophoneLike(homophone.id) },
                    loadLikers = loadHomophoneLikers?.let { HomophoneLikersPageLoader(it, homophone)::invoke },
                )
            }
            DialogField(tip.value, { tip.value = it }, "写下你的谐音助记…")
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.sdp(), Alignment.End)) {
            DialogButton("取消", primary = false, onClick = onDismiss)
            DialogButton("保存") { onSave(draft.toList(), tip.value) }
        }
    }
}
