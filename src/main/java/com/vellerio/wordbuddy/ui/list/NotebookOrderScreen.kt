/*
 * Shows the notebooks as a full-screen list whose rows are reordered by a long press and drag. One
 * DragDropState is shared by the list's dragContainer and every row's content. The state reports
 * each (from, to) step of the held row. The callback turns that step into the complete id order of
 * the latest notebook list and hands it to onReorder, so the caller always receives a whole
 * ordering and never a single move.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground

/** The notebook reorder list: hold a row and drag it; every move is handed to [onReorder] as the new id order. */
@Composable
fun NotebookOrderScreen(notebooks: List<Notebook>, onReorder: (List<Long>) -> Unit, onBack: () -> Unit) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Held in updated state because the drag callback below is created once per listState and
    // would otherwise keep the notebook list from the first composition.
    val current = rememberUpdatedState(notebooks)
    // Keyed by listState, so the same DragDropState, and its held-row index, survives
    // recompositions while the list state lives.
    val dragDropState = remember(listState) {
        // Moves one id inside a copy of the current ids; removeAt runs before add. Example: ids
        // [10, 20, 30], from 0 to 2: removing gives 10 and [20, 30], then adding at 2 gives [20,
        // 30, 10].
        DragDropState(listState, scope) { from, to ->
            onReorder(current.value.map { it.id }.toMutableList().apply { add(to, removeAt(from)) })
        }
    }
    // The system back gesture leaves the screen through the same onBack as the back arrow.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().padding(sdp(12)), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.clickable(onClick = onBack).padding(sdp(6))) { ComposableSingletons.WordListScreenKt.BackIcon() }
            Text("生词本排序", Modifier.padding(start = sdp(8)), color = Stellar.onSurface, fontSize = ssp(18), fontWeight = FontWeight.Bold)
        }
        Text("长按拖动调整顺序", Modifier.padding(horizontal = sdp(16)), color = Stellar.onSurfaceVariant, fontSize = ssp(13))
        // The drag modifier sits on the list itself and reads the same listState, so pressed
        // points are matched against the rows this list has laid out.
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = sdp(16)).dragContainer(dragDropState), state = listState) {
            // Rows are keyed by notebook id, so a row keeps its identity when the order changes
            // under a drag.
            items(
                notebooks.size,
                NotebookOrderKeyFunction({ _, nb -> (nb as Notebook).id }, notebooks),
                NotebookOrderContentTypeFunction(notebooks),
            ) { index -> NotebookOrderItemContent(notebooks, dragDropState)(this, index) }
        }
    }
}
