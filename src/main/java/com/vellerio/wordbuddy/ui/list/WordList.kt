/*
 * Builds the word list tab from the view model's ui, words, notebooks and session flows, which are
 * collected as Compose state. Each user action goes either to a model call or to a callback passed
 * in. Remembered local state holds the selection, the open swipe row, the dialogs and the menu. A
 * selection is either an explicit set of ids or the whole notebook minus a set of exclusions.
 * Scroll position feeds three snapshot flows: one for the top word, one for the last visible index
 * and one for the top and bottom indices. Rows get drag reordering only outside selection and
 * locked books. The move and favourite dialogs share one target list.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.data.SortMode
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordFilter
import com.vellerio.wordbuddy.ui.NotebookCreatedDescending
import com.vellerio.wordbuddy.ui.NotebookIdDescendingThen
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.ui.components.StellarConfirmDialog
import com.vellerio.wordbuddy.ui.components.StellarInputDialog
import com.vellerio.wordbuddy.ui.consumePendingListScroll
import com.vellerio.wordbuddy.ui.copyEntireNotebookTo
import com.vellerio.wordbuddy.ui.createNotebook
import com.vellerio.wordbuddy.ui.deleteAllWordsExcept
import com.vellerio.wordbuddy.ui.deleteNotebook
import com.vellerio.wordbuddy.ui.deleteWord
import com.vellerio.wordbuddy.ui.deleteWords
import com.vellerio.wordbuddy.ui.design.LocalFoldableLayout
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.loadEarlierWords
import com.vellerio.wordbuddy.ui.loadMoreWords
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.moveWordsTo
import com.vellerio.wordbuddy.ui.noteVisibleWord
import com.vellerio.wordbuddy.ui.refreshCurrentList
import com.vellerio.wordbuddy.ui.releaseListAnchor
import com.vellerio.wordbuddy.ui.reorderNotebooks
import com.vellerio.wordbuddy.ui.reorderWords
import com.vellerio.wordbuddy.ui.seekAlphabetLetter
import com.vellerio.wordbuddy.ui.selectNotebook
import com.vellerio.wordbuddy.ui.setDefaultNotebook
import com.vellerio.wordbuddy.ui.setSortMode
import com.vellerio.wordbuddy.ui.toggleHideDefinitions
import com.vellerio.wordbuddy.ui.toggleReveal
import com.vellerio.wordbuddy.ui.wordCountInNotebook
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Menu order of the sort choices; the menu omits whichever mode is current.
 */
private val SORT_LABELS = listOf(SortMode.MANUAL to "按添加顺序", SortMode.TIME_DESC to "最新在前", SortMode.TIME_ASC to "最早在前", SortMode.ALPHA to "按字母")

// In WordList.kt, not WordListScreen.kt: the compiler's singletons class for a file of that name
// would clash with ComposableSingletons.WordListScreenKt.
/**
 * The word list (生词本): the active notebook's words under the notebook switcher, paged down and
 * up as the list scrolls, with an A–Z rail, hide/reveal of meanings, speech, sort, swipe to move or
 * delete (or, in a locked catalog book, to favourite), multi-select, and drag to reorder.
 */
@Composable
fun WordListScreen(
    model: VocabViewModel,
    onSpeak: (VocabEntry) -> Unit,
    onFavorite: (VocabEntry, Long, (Boolean) -> Unit) -> Unit,
    onRequireLogin: (String) -> Unit,
    onOpenNotebookOrder: () -> Unit,
) {
    // Each flow emission recomposes the screen with the new value.
    val ui by model.ui.collectAsState()
    val words by model.words.collectAsState()
    val notebooks by model.notebooks.collectAsState()
    val session by model.session.collectAsState()
    val signedIn = !session.isGuest
    // Null when no notebook matches the active id; the title then falls back to the default label,
    // and the book counts as unlocked.
    val active = notebooks.firstOrNull { it.id == ui.activeNotebookId }
    val catalogLocked = active?.isLocked == true
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Only one row id is stored, so at most one row is recorded as swiped open; it is cleared on
    // each notebook switch.
    val openSwipeId = remember { mutableStateOf<Long?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    // With selectedEntire true, the selection is every word of the notebook except excludedIds.
    // Otherwise it is exactly selectedIds. Each toggle of select-all clears both sets, so the two
    // forms never mix.
    val selectedEntire = remember { mutableStateOf(false) }
    val excludedIds = remember { mutableStateOf(emptySet<Long>()) }
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    // Whole entries kept by id, because favouriting from a locked book passes entries, not ids, to
    // onFavorite.
    val selectedEntries = remember { mutableStateOf(emptyMap<Long, VocabEntry>()) }
    val showMoveDialog = remember { mutableStateOf(false) }
    // Entry waiting for a notebook choice from a single-row favourite; it is cleared by the
    // onFavorite callback.
    val pendingFavoriteEntry = remember { mutableStateOf<VocabEntry?>(null) }
    val showFavoriteToDialog = remember { mutableStateOf(false) }
    val lastClickedEntryId = remember { mutableStateOf<Long?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<Notebook?>(null) }
    var confirmBulkDelete by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Saveable, so the hint stays dismissed across recreation of this screen's saved state.
    var catalogHintSeen by rememberSaveable { mutableStateOf(false) }
    // Beside the card pane of a wide screen, a tapped word shows as that pane's card.
    val preview: ((Long) -> Unit)? = if (LocalFoldableLayout.current.shouldUseDualPane) { id -> model.openCard(id, true) } else null

    // Resets all five selection states together. It is called on a notebook switch, after a bulk
    // delete and after a move or favourite pick.
    fun endSelection() {
        selectionMode.value = false
        selectedEntire.value = false
        excludedIds.value = emptySet()
        selectedIds.value = emptySet()
        selectedEntries.value = emptyMap()
    }
    // Each visit to the tab shows the notebook as it is now (words starred on the home tab too).
    LaunchedEffect(Unit) { model.refreshCurrentList() }
    // Also runs on first composition, so every visit starts with no selection and no open swipe
    // row.
    LaunchedEffect(ui.activeNotebookId) {
        endSelection()
        openSwipeId.value = null
    }
    // Example: a notebook counted at 120 words with 3 exclusions shows 117; an explicit selection
    // of 4 ids shows 4.
    val selectedCount = if (selectedEntire.value) model.wordCountInNotebook(ui.activeNotebookId) - excludedIds.value.size else selectedIds.value.size

    // Rows are dragged only in the notebook's own order, unfiltered, outside selection.
    val canReorder = !catalogLocked && !selectionMode.value && ui.sortMode == SortMode.MANUAL && ui.filter == WordFilter.ALL && ui.query.isBlank()
    // from and to are list indices, passed unchanged to reorderWords; they match notebook
    // positions only under the conditions in canReorder.
    val dragDropState = remember(listState) { DragDropState(listState, scope) { from, to -> model.reorderWords(from, to) } }
    // True while any row is held; passed to the rows.
    val reordering = dragDropState.draggingItemIndex != null

    // Keyed by the requested index, so each new request scrolls once. A negative index is clamped
    // to the top. Consuming it afterwards keeps the same request from running again.
    LaunchedEffect(ui.pendingListScroll) {
        val target = ui.pendingListScroll ?: return@LaunchedEffect
        listState.scrollToItem(target.coerceAtLeast(0))
        model.consumePendingListScroll()
    }
    // Updated states let the long-lived collectors below see the latest words and callback without
    // restarting.
    val wordsState = rememberUpdatedState(words)
    val onVisibleWord = rememberUpdatedState<(Long, String) -> Unit> { id, text -> model.noteVisibleWord(id, text) }
    // distinctUntilChanged hands each new top index to the collector only once.
    LaunchedEffect(listState) {
        snapshotFlow { topWordIndex(listState) }.distinctUntilChanged().collect(VisibleWordCollector(wordsState, onVisibleWord))
    }
    DisposableEffect(listState) { VisibleWordDisposable(wordsState, onVisibleWord, listState) }
    // Restarts whenever words or the loading flag change, so the collector is built with the
    // current ui and words. The index is -1 while nothing is laid out.
    LaunchedEffect(listState, words, ui.listLoading) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(LoadMoreCollector(ui, words) { model.loadMoreWords() })
    }
    val loadEarlier = rememberUpdatedState<() -> Unit> { model.loadEarlierWords() }
    // A new window (a seek) starts with fresh flags, so its earlier words load on reaching the top.
    LaunchedEffect(listState, model.repo.windowStart) {
        // Two flags created anew on each restart and handed to the collector, which keeps them
        // across emissions; a change of windowStart therefore starts them from false.
        val leftTop = Ref.BooleanRef()
        val primed = Ref.BooleanRef()
        // The pair is the first visible index and the last item index; an empty list gives -1 for
        // the second.
        snapshotFlow { listState.firstVisibleItemIndex to listState.layoutInfo.totalItemsCount - 1 }
            .collect(LoadEarlierCollector(leftTop, primed, loadEarlier))
    }

    // Top to bottom: the title row and menu, the notebook switcher, the selection bar, copy
    // progress, the error line, the catalog hint, then the list.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().padding(start = sdp(16), end = sdp(6), top = sdp(6)), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (selectionMode.value) "已选 $selectedCount" else active?.name ?: "生词本",
                Modifier.weight(1f), color = Stellar.onSurface, fontSize = ssp(20), fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Box {
                // Gives the text-only "more" button a spoken description.
                Box(Modifier.clickable { menuOpen = true }.padding(sdp(8)).semantics { contentDescription = "更多" }) {
                    ComposableSingletons.WordListScreenKt.MoreLabel()
                }
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    // MenuItem calls close before the action, so the menu is dismissed first.
                    val close = { menuOpen = false }
                    MenuItem(if (ui.hideDefinitions) "显示释义" else "隐藏释义", close) { model.toggleHideDefinitions() }
                    SORT_LABELS.filter { it.first != ui.sortMode }.forEach { (mode, label) -> MenuItem(label, close) { model.setSortMode(mode) } }
                    if (words.isNotEmpty()) MenuItem("多选", close) { selectionMode.value = true }
                    // Opens at the word last tapped, else where the last study left off.
                    if (words.isNotEmpty()) MenuItem("卡片模式", close) { model.openCard(lastClickedEntryId.value ?: words.first().id, lastClickedEntryId.value != null) }
                    if (words.isNotEmpty()) {
                        // Selects the whole notebook without entering selection mode and opens the
                        // dialog. The pick then goes through copyEntireNotebookTo, in locked and
                        // unlocked books alike.
                        MenuItem(if (catalogLocked) "整本收藏到…" else "整本移动到…", close) {
                            selectedEntire.value = true
                            excludedIds.value = emptySet()
                            showMoveDialog.value = true
                        }
                    }
                    // Offered only to a signed-in user, for an unlocked notebook that is not
                    // already the default.
                    if (active != null && !active.isLocked && !active.isDefault && signedIn) MenuItem("设为默认生词本", close) { model.setDefaultNotebook(active.id) }
                    if (signedIn) MenuItem("生词本排序", close) { onOpenNotebookOrder() }
                }
            }
        }
        // A guest's tap on create is turned into a sign-in request, and chip sorting is enabled
        // only when signed in. Delete requests only set pendingDelete; the confirm dialog below
        // does the deleting.
        NotebookSwitcher(
            notebooks = notebooks,
            activeNotebookId = ui.activeNotebookId,
            onSelect = { model.selectNotebook(it) },
            onCreate = { if (signedIn) { createError = null; showCreate = true } else onRequireLogin("登录后可新建生词本") },
            sortable = signedIn,
            onDeleteRequest = { pendingDelete = it },
            onReorder = { model.reorderNotebooks(it) },
            showActiveChip = true,
        )
        if (selectionMode.value) {
            Row(Modifier.fillMaxWidth().padding(horizontal = sdp(12)), horizontalArrangement = Arrangement.spacedBy(sdp(4))) {
                TextButton({
                    // Switching select-all on or off clears the ids, the exclusions and the stored
                    // entries, so the selection restarts empty in the new form.
                    selectedEntire.value = !selectedEntire.value
                    excludedIds.value = emptySet()
                    selectedIds.value = emptySet()
                    selectedEntries.value = emptyMap()
                }) { Text(if (selectedEntire.value) "取消全选" else "全选", color = Stellar.cyan) }
                // Deleting is hidden in a locked book. Both action buttons are disabled while the
                // count is zero, which includes a whole-notebook selection with every word
                // excluded.
                if (!catalogLocked) TextButton({ confirmBulkDelete = true }, enabled = selectedCount > 0) { Text("删除", color = Stellar.pink) }
                TextButton({ showMoveDialog.value = true }, enabled = selectedCount > 0) { Text(if (catalogLocked) "收藏到…" else "移动到…", color = Stellar.cyan) }
                TextButton({ endSelection() }) { Text("完成", color = Stellar.onSurfaceVariant) }
            }
        }
        ui.copyProgress?.let { p ->
            Column(Modifier.fillMaxWidth().padding(horizontal = sdp(16), vertical = sdp(4))) {
                // Example: 30 of 120 copied shows a bar at 0.25; a total of 0 shows an empty bar
                // instead of dividing by zero.
                Text("${p.title} ${p.copied}/${p.total}", color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                LinearProgressIndicator({ if (p.total > 0) p.copied.toFloat() / p.total else 0f }, Modifier.fillMaxWidth(), color = Stellar.cyan)
            }
        }
        ui.error?.let { Text(it, Modifier.padding(horizontal = sdp(16), vertical = sdp(2)), color = Stellar.pink, fontSize = ssp(13)) }
        // Shown for a locked book until dismissed once.
        if (catalogLocked && !catalogHintSeen) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = sdp(12), vertical = sdp(4)).background(Stellar.surfaceHigh, RoundedCornerShape(sdp(10))).padding(sdp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("词库书不可编辑，左滑单词可收藏到自己的生词本", Modifier.weight(1f), color = Stellar.onSurface, fontSize = ssp(13))
                Button({ catalogHintSeen = true }, colors = ButtonDefaults.buttonColors(containerColor = Stellar.gold), content = ComposableSingletons.WordListScreenKt.GotItLabel)
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The smaller of 36 % of the available width and sdp(150). Example: at 300.dp wide, 36
            // % is 108.dp, used if sdp(150) is larger.
            val cappedWordColumn = minOf(maxWidth * 0.36f, sdp(150))
            val meaningStyle = TextStyle(color = Stellar.onSurfaceVariant, fontSize = ssp(14), lineHeight = ssp(19))
            val meaningBlockHeight = sdp(40)
            // With no words, a spinner shows while the list loads or refreshes; otherwise the
            // empty message shows.
            if (words.isEmpty()) {
                if (ui.listLoading || ui.isRefreshingList) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = Stellar.cyan)
                } else {
                    ComposableSingletons.WordListScreenKt.EmptyListMessage(this)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().then(if (canReorder) Modifier.dragContainer(dragDropState) else Modifier),
                    state = listState,
                    contentPadding = PaddingValues(end = sdp(20)),
                ) {
                    // Rows are keyed by word id, so they keep identity across paging, reordering
                    // and deletes.
                    items(words.size, ItemsIndexedKeyLambda({ _, e -> (e as VocabEntry).id }, words), ItemsIndexedTypeLambda(words)) { index ->
                        if (selectionMode.value || catalogLocked) {
                            WordListItemContent(
                                items = words, ui = ui, cappedWordColumn = cappedWordColumn, meaningStyle = meaningStyle,
                                meaningBlockHeight = meaningBlockHeight, catalogLocked = catalogLocked, dragDropState = dragDropState,
                                selectedEntire = selectedEntire, excludedIds = excludedIds, selectedIds = selectedIds,
                                selectionMode = selectionMode, selectedEntries = selectedEntries, openSwipeId = openSwipeId,
                                pendingFavoriteEntry = pendingFavoriteEntry, showFavoriteToDialog = showFavoriteToDialog,
                                onPreviewEntry = { preview?.invoke(it.id) }, onReveal = { model.toggleReveal(it.id) }, onSpeak = onSpeak,
                                lastClickedEntryId = lastClickedEntryId, reordering = reordering,
                                onDelete = { model.deleteWord(it.id) }, showMoveDialog = showMoveDialog,
                            )(this, index)
                        } else {
                            val entry = words[index]
                            DraggableItem(dragDropState, index) { isDragging ->
                                DraggableWordItemContent(
                                    entry, reordering, { model.deleteWord(it) }, openSwipeId, selectedIds, showMoveDialog, ui,
                                    cappedWordColumn, meaningStyle, meaningBlockHeight, preview, { model.toggleReveal(it) }, onSpeak,
                                    lastClickedEntryId,
                                )(this, isDragging)
                            }
                        }
                    }
                    // The footer spinner has its own string key, apart from the word ids.
                    if (ui.listLoading) {
                        item(key = "loading") {
                            Box(Modifier.fillMaxWidth().padding(sdp(12)), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Stellar.cyan) }
                        }
                    }
                }
                // Each tap calls releaseListAnchor and then seekAlphabetLetter with the tapped
                // letter.
                AlphabetRail(Modifier.align(Alignment.CenterEnd)) { letter ->
                    model.releaseListAnchor()
                    model.seekAlphabetLetter(letter)
                }
            }
        }
    }

    // On a null result from createNotebook the dialog closes; any other result is shown as its
    // error and the dialog stays open.
    if (showCreate) {
        StellarInputDialog(
            title = "新建生词本", placeholder = "生词本名称", errorText = createError,
            onDismiss = { showCreate = false },
            onConfirm = { name -> model.createNotebook(name) { error -> if (error == null) showCreate = false else createError = error } },
        )
    }
    // The pending notebook is cleared before deleteNotebook runs, so the dialog closes at once.
    pendingDelete?.let { nb ->
        StellarConfirmDialog(
            title = "删除生词本", message = "确定删除「${nb.name}」及其中的单词吗？", confirmText = "删除", isDanger = true,
            onDismiss = { pendingDelete = null },
            onConfirm = { pendingDelete = null; model.deleteNotebook(nb) },
        )
    }
    // A whole-notebook selection deletes everything except the exclusions; otherwise only the
    // chosen ids are deleted. Selection ends either way.
    if (confirmBulkDelete) {
        StellarConfirmDialog(
            title = "删除单词", message = "确定删除所选的 $selectedCount 个单词吗？", confirmText = "删除", isDanger = true,
            onDismiss = { confirmBulkDelete = false },
            onConfirm = {
                confirmBulkDelete = false
                if (selectedEntire.value) model.deleteAllWordsExcept(excludedIds.value.toList()) else model.deleteWords(selectedIds.value.toList())
                endSelection()
            },
        )
    }
    // Targets for a move or a favourite: the user's own notebooks, newest first.
    val targets = notebooks.filter { !it.isLocked && it.id != ui.activeNotebookId }
        .sortedWith(NotebookIdDescendingThen(NotebookCreatedDescending()))
    // Branch order matters. A whole-notebook selection copies, even from a locked book. A locked
    // book favourites each stored entry with an empty callback. Anything else moves the selected
    // ids.
    if (showMoveDialog.value) {
        NotebookPickDialog(if (catalogLocked) "收藏到" else "移动到", targets, signedIn, onRequireLogin, showMoveDialog) { target ->
            if (selectedEntire.value) model.copyEntireNotebookTo(target.id, excludedIds.value.toList())
            else if (catalogLocked) selectedEntries.value.values.forEach { onFavorite(it, target.id) {} }
            else model.moveWordsTo(selectedIds.value.toList(), target.id)
            endSelection()
        }
    }
    val favorite = pendingFavoriteEntry.value
    // Both the flag and the entry are needed; the entry is cleared by onFavorite's callback after
    // a pick.
    if (showFavoriteToDialog.value && favorite != null) {
        NotebookPickDialog("收藏到", targets, signedIn, onRequireLogin, showFavoriteToDialog) { target ->
            onFavorite(favorite, target.id) { pendingFavoriteEntry.value = null }
        }
    }
}

/** Picks one of [targets]; a guest is sent to sign in first. */
@Composable
private fun NotebookPickDialog(
    title: String,
    targets: List<Notebook>,
    signedIn: Boolean,
    onRequireLogin: (String) -> Unit,
    visible: MutableState<Boolean>,
    onPick: (Notebook) -> Unit,
) {
    // For a guest, the effect closes the dialog and requests sign-in with a message built from the
    // title, then nothing is drawn. LaunchedEffect(Unit) runs once per entry into composition.
    if (!signedIn) {
        LaunchedEffect(Unit) {
            visible.value = false
            onRequireLogin("登录后可${title}自己的生词本")
        }
        return
    }
    // There is no confirm button: tapping a target row closes the dialog and then calls onPick
    // with that notebook.
    AlertDialog(
        onDismissRequest = { visible.value = false },
        confirmButton = {},
        dismissButton = { TextButton({ visible.value = false }) { Text("取消", color = Stellar.onSurfaceVariant) } },
        title = { Text(title) },
        containerColor = Stellar.surfaceHigh,
        titleContentColor = Stellar.onSurface,
        text = {
            Column {
                // With no targets, only the hint text shows, and the user can only cancel.
                if (targets.isEmpty()) Text("还没有其他生词本，先新建一个吧", color = Stellar.onSurfaceVariant)
                targets.forEach { nb ->
                    Text(
                        nb.name, Modifier.fillMaxWidth().clickable { visible.value = false; onPick(nb) }.padding(vertical = sdp(10)),
                        color = Stellar.cyan, fontSize = ssp(16),
                    )
                }
            }
        },
    )
}

/**
 * Closes the menu before running the item's action.
 */
@Composable
private fun MenuItem(label: String, close: () -> Unit, action: () -> Unit) =
    DropdownMenuItem(text = { Text(label) }, onClick = { close(); action() })

/** The A–Z rail at the list's edge; a tap seeks that letter. */
@Composable
private fun AlphabetRail(modifier: Modifier, onLetter: (Char) -> Unit) {
    // Weighted children split the column height evenly among the 26 letters.
    Column(modifier.fillMaxHeight().width(sdp(20)).padding(vertical = sdp(6)), horizontalAlignment = Alignment.CenterHorizontally) {
        // Each letter takes an even share of the height, so all 26 fit on a short screen.
        ('A'..'Z').forEach { letter ->
            Box(
                Modifier.weight(1f).fillMaxWidth().clickable { onLetter(letter) }.semantics { contentDescription = "字母 $letter" },
                contentAlignment = Alignment.Center,
            ) { Text(letter.toString(), color = Stellar.cyan, fontSize = ssp(10), fontWeight = FontWeight.Medium) }
        }
    }
}
