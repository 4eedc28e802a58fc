/*
 * Packs the draft notes list and the noteText and selectedPos states into a no-argument function
 * object that passes all three to commitComposeNote each time it is invoked.
 */
package com.vellerio.wordbuddy.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vellerio.wordbuddy.data.Definition

internal class CommitComposeNoteAction(
    private val draftNotes: SnapshotStateList<Definition>,
    private val noteText: MutableState<String>,
    private val selectedPos: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        commitComposeNote(draftNotes, noteText, selectedPos)
    }
}
