/*
 * Renders one notebook chip in a lazy row. invoke picks the notebook by index, derives its active,
 * dragging and sorting flags from the shared drag state, builds a sized and animated modifier, and
 * passes remembered select and delete callbacks to NotebookChip.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp

import com.vellerio.wordbuddy.data.Notebook

/**
 * Content of one notebook chip in the switcher row. The chip being dragged fades out while the row is sorting.
 */
class NotebookItemContent(
    private val items: List<Notebook>,
    private val activeNotebookId: Long,
    private val chipHeight: Dp,
    private val maxChipWidth: Dp,
    private val onSelect: (Notebook) -> Unit,
    private val editingEnabled: Boolean,
    private val onDeleteRequest: (Notebook) -> Unit,
    private val dragState: MutableState<NotebookDrag?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val notebook = items[index]
        val activeDrag = dragState.value
        // A null drag state gives false. Otherwise the drag item's key is matched against the
        // notebook id.
        val isDragging = activeDrag?.item?.key == notebook.id
        // Only the chip being dragged can be sorting, so only that chip drops to 0.35 alpha.
        val isSorting = isDragging && dragState.value?.sorting == true
        val isActive = notebook.id == activeNotebookId
        // animateItem needs the LazyItemScope receiver. Null fade specs turn off fading in and
        // out.
        val modifier = with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) }
            .height(chipHeight)
            .widthIn(max = maxChipWidth)
            .alpha(if (isSorting) 0.35f else 1.0f)
        // Keyed on onSelect and notebook, so the lambda is rebuilt only when either changes.
        val onSelectNotebook = remember(onSelect, notebook) {
            { onSelect(notebook) }
        }
        // Stays null when editing is off or the notebook is locked.
        val onDeleteNotebook: (() -> Unit)? = if (editingEnabled && !notebook.isLocked) {
            remember(onDeleteRequest, notebook) {
                { onDeleteRequest(notebook) }
            }
        } else {
            null
        }
        NotebookChip(
            notebook,
            isActive,
            isDragging,
            modifier,
            onSelectNotebook,
            onDeleteNotebook,
        )
    }
}
