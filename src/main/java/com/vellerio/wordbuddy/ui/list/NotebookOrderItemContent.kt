/*
 * Draws one row of a reorderable notebook list: a handle glyph, the notebook name and, for locked
 * notebooks, a lock icon. The class holds the list and the shared DragDropState. invoke is called
 * from a LazyItemScope with an item index. It passes that index and the state to DraggableItem,
 * whose content lambda receives the row's drag status as isDragging.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

internal class NotebookOrderItemContent(
    private val items: List<Notebook>,
    private val dragDropState: DragDropState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the caller's indices must come
        // from this same list.
        val notebook = items[index]
        scope.DraggableItem(dragDropState, index) { isDragging ->
            Row(
                modifier = Modifier.fillMaxWidth().height(52.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "☰",
                    color = Stellar.onSurfaceVariant,
                    fontSize = 18.ssp(),
                    modifier = Modifier.padding(end = 12.sdp()),
                )
                // The name turns cyan while its row is dragged. weight(1f) gives it all width left
                // over after the handle and the optional icon. A single ellipsized line keeps long
                // names inside the fixed 52 sdp row height.
                Text(
                    text = notebook.name,
                    color = if (isDragging) Stellar.cyan else Stellar.cyanSoft,
                    fontSize = 16.ssp(),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The lock icon has a null contentDescription, so accessibility services treat it
                // as decorative.
                if (notebook.isLocked) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        tint = Stellar.onSurfaceVariant,
                        modifier = Modifier.size(16.sdp()),
                    )
                }
            }
        }
    }
}
