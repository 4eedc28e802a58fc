/*
 * Draws a notebook picker: a fixed create button, then a horizontally scrolling LazyRow of
 * notebook chips that takes the rest of the row. When sortable, one pointer-input handler on the
 * list box turns a long press into one of two actions, and every step writes the shared drag
 * state. If the finger moves past touch slop, it is a reorder. notebookDropSlot maps the release
 * point to a target index, and the rearranged id list goes to onReorder. A long press that stays
 * still sends an unlocked notebook to onDeleteRequest. While sorting, drag also drives edge
 * auto-scroll, hides the source chip, and places the insertion line and floating chip.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun NotebookSwitcher(
    notebooks: List<Notebook>,
    activeNotebookId: Long,
    onSelect: (Long) -> Unit,
    onCreate: () -> Unit,
    sortable: Boolean,
    onDeleteRequest: (Notebook) -> Unit,
    onReorder: (List<Long>) -> Unit,
    /** 为 true 时自动滚动到当前生词本。 */
    showActiveChip: Boolean = false,
) {
    // 视觉方案：新建按钮（左）+ 可横滚列表（右）
    val chipH = sdp(36)

    val chipSpacing = sdp(8)
    val listState = rememberLazyListState()
    // Used as the key for drag and for the gesture handler, so a changed notebook list drops any
    // drag in progress and restarts the handler with the new ids.
    val ids = remember(notebooks) { notebooks.map { it.id } }

    // —— 长按拖动排序 ——
    // drag 记录当前拖动的词本与触点位置；词本列表或排序开关变化时重置。
    var drag by remember(ids, sortable) { mutableStateOf<NotebookDrag?>(null) }
    // The gesture coroutine only restarts when ids or rtl change, so it reads notebooks, callbacks
    // and haptics through these updated-state holders to always use the latest ones.
    val currentNotebooks by rememberUpdatedState(notebooks)
    val currentOnDelete by rememberUpdatedState(onDeleteRequest)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val currentOnReorder by rememberUpdatedState(onReorder)
    val haptic = LocalHapticFeedback.current
    val currentHaptic by rememberUpdatedState(haptic)

    // showActiveChip 时直接定位到当前生词本。
    LaunchedEffect(showActiveChip, activeNotebookId, ids) {
        if (showActiveChip) {
            // indexOf gives -1 when the active id is not in the list, and then nothing scrolls.
            val activeIndex = ids.indexOf(activeNotebookId)
            if (activeIndex >= 0) listState.scrollToItem(activeIndex)
        }
    }

    // 拖到左右边缘时自动横向滚动。
    val edgeScrollPx = with(LocalDensity.current) { 28.dp.toPx() }
    // Keyed on sorting and not on position, so finger moves do not restart the loop; each frame it
    // reads drag again. When drag becomes null the key changes, which cancels the effect, and the
    // break on a null drag ends it as well.
    LaunchedEffect(drag?.sorting, rtl) {
        if (drag?.sorting != true) return@LaunchedEffect
        withFrameNanos { }
        while (true) {
            val d = drag ?: break
            val viewport = listState.layoutInfo.viewportSize
            val width = viewport.width.toFloat()
            val height = viewport.height.toFloat()
            // Auto-scroll pauses while the finger is above or below the list, but keeps polling
            // each frame.
            if (d.position.y !in 0f..height) {
                withFrameNanos { }
                continue
            }
            // Mirrors x in RTL so that visualX is measured from the start edge: a small value
            // always scrolls backward and a large one scrolls forward.
            val visualX = if (rtl) width - d.position.x else d.position.x
            // The band is capped at a quarter of the width so the start and end bands never
            // overlap; for an 80px viewport, edge is at most 20px.
            val edge = min(edgeScrollPx, width / 4f)
            val delta = if (edge <= 0f) {
                0f
            } else when {
                // Speed grows linearly from 0 at the inner edge of the band to -1 or 1 at the
                // viewport edge, and it stays clamped past it. With edge = 56px and visualX = 14,
                // delta = (14-56)/56 = -0.75, which scrolls -21px this frame.
                visualX < edge -> ((visualX - edge) / edge).coerceAtLeast(-1f)
                visualX > width - edge -> ((visualX - (width - edge)) / edge).coerceAtMost(1f)
                else -> 0f
            }
            // At most half the band width per frame, in either direction.
            if (delta != 0f) listState.scrollBy(delta * edge * 0.5f)
            withFrameNanos { }
        }
    }

    // 仅 sortable 时启用排序手势。
    val dragHandle = if (sortable) {
        Modifier.pointerInput(ids, rtl) {
            // 触点横坐标换算为逻辑方向（RTL 时左右镜像）。
            fun logicalX(x: Float) = if (rtl) size.width - x else x
            awaitEachGesture {
                // Accepts an already consumed down, so a press that lands on a clickable chip can
                // still become a long press here.
                val down = awaitFirstDown(requireUnconsumed = false)
                val downX = logicalX(down.position.x)
                // Hit-tests the logical x against visible item offsets; a press in the spacing
                // between chips matches nothing and ends the gesture.
                val pressed = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { downX >= it.offset && downX < it.offset + it.size }
                    ?: return@awaitEachGesture
                // Null means the finger lifted or the gesture was cancelled before the long-press
                // timeout; the gesture ends and the chip's own click handles the tap.
                val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                currentHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
                longPress.consume()
                // sorting starts false: the chip is held but not yet dragged, and nothing is
                // hidden or drawn until slop is crossed.
                drag = NotebookDrag(
                    item = pressed,
                    start = longPress.position,
                    position = longPress.position,
                    sorting = false,
                )
                val slop = viewConfiguration.touchSlop
                while (true) {
                    // The Initial pass sees moves before the LazyRow does. Consuming them keeps
                    // the list from scrolling under the finger while dragging, and consuming the
                    // release keeps the chip's click from firing after a long press.
                    val change = awaitPointerEvent(PointerEventPass.Initial).changes
                        .firstOrNull { it.id == down.id } ?: break
                    change.consume()
                    if (!change.pressed) break
                    val current = drag ?: break
                    // 越过触摸阈值后进入排序。
                    val sorting = current.sorting || (change.position - current.start).getDistance() > slop
                    drag = NotebookDrag(
                        item = current.item,
                        start = current.start,
                        position = change.position,
                        sorting = sorting,
                    )
                }
                val finished = drag
                // drag is cleared before any callback, so the source chip shows again, the overlay
                // goes away and auto-scroll stops on the next frame.
                drag = null
                if (finished == null) return@awaitEachGesture
                // The LazyRow holds exactly one item per notebook, so the visible item index is
                // also the index into ids and currentNotebooks.
                val from = finished.item.index
                if (finished.sorting) {
                    // Uses the layout at release time, which includes any auto-scroll done during
                    // the drag.
                    val slot = notebookDropSlot(listState.layoutInfo, from, logicalX(finished.position.x))
                    if (slot != null && slot.index != from && from in ids.indices && slot.index in ids.indices) {
                        // The removal comes before the insertion, which the removal-adjusted slot
                        // index relies on. With ids [a,b,c,d], from = 1 and slot.index = 3,
                        // removing b gives [a,c,d], and adding at 3 gives [a,c,d,b].
                        currentOnReorder(ids.toMutableList().apply { add(slot.index, removeAt(from)) })
                    }
                } else {
                    // 长按未拖动：请求删除该词本（锁定的词本不可删除）。
                    currentNotebooks.getOrNull(from)?.takeIf { !it.isLocked }?.let { currentOnDelete(it) }
                }
            }
        }
    } else {
        Modifier
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(12), vertical = sdp(10)),
        horizontalArrangement = Arrangement.spacedBy(chipSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧“新建”按钮，与词本 chip 同高
        Row(
            modifier = Modifier
                .height(chipH)
                .clip(RoundedCornerShape(sdp(18)))
                .border(1.dp, Stellar.outline.copy(alpha = 0.45f), RoundedCornerShape(sdp(18)))
                .clickable { onCreate() }
                .padding(horizontal = sdp(12)),
            horizontalArrangement = Arrangement.spacedBy(sdp(4)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Add, contentDescription = "新建生词本", modifier = Modifier.size(sdp(16)), tint = Stellar.cyan)
            Text("新建", color = Stellar.cyan, fontSize = ssp(13), fontWeight = FontWeight.Medium)
        }
        // 生词本列表：占满右侧剩余空间，避免左侧新建按钮被 LazyRow 长列表推到屏幕外。
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .height(chipH)
                // 裁剪到列表槽位内，避免拖动浮层越过相邻内容。
                .clipToBounds()
                .then(dragHandle),
        ) {
            // The spacing matches chipSpacing; notebookDropSlot reads it back as
            // mainAxisItemSpacing to place the marker halfway between chips.
            LazyRow(Modifier.fillMaxWidth(), state = listState, horizontalArrangement = Arrangement.spacedBy(chipSpacing), verticalAlignment = Alignment.CenterVertically) {
                items(notebooks, key = { it.id }) { nb ->
                    // 正在排序的词本原位隐去，由浮层跟手显示。
                    val isDragging = drag?.let { it.sorting && notebooks.getOrNull(it.item.index)?.id == nb.id } == true
                    NotebookChip(
                        nb, selected = nb.id == activeNotebookId, floating = false,
                        modifier = Modifier
                            .height(chipH)
                            .widthIn(max = maxWidth)
                            .alpha(if (isDragging) 0f else 1f),
                        onClick = { onSelect(nb.id) },
                        // 可排序且未锁定时才提供长按删除。
                        onDelete = if (sortable && !nb.isLocked) ({ onDeleteRequest(nb) }) else null,
                    )
                }
            }

            // 拖动跟随 + 插入预览：浮层跟手，插入线表示松手落点。
            val current = drag?.takeIf { it.sorting }
            // Resolved by index against the current list; if the index is out of range, no overlay
            // is drawn.
            val item = current?.let { notebooks.getOrNull(it.item.index) }
            if (current != null && item != null) {
                // 插入线绘制在列表和浮层之上。
                val accent = Stellar.cyan
                Canvas(Modifier.matchParentSize().zIndex(1f)) {
                    val pointerX = if (rtl) size.width - current.position.x else current.position.x
                    val target = notebookDropSlot(listState.layoutInfo, current.item.index, pointerX)
                    // No line is drawn when the drop would leave the item where it is, or when the
                    // finger is outside the list vertically.
                    if (target != null && target.index != current.item.index && current.position.y in 0f..size.height) {
                        // markerX is in logical units and is mirrored back to physical x for RTL.
                        // It is clamped so it stays inside the clipped box: a drop before item 0
                        // at offset 0 with 8px spacing gives -4, which is drawn at 1.
                        val marker = (if (rtl) size.width - target.markerX else target.markerX)
                            .coerceIn(1f, size.width.coerceAtLeast(1f))
                        drawLine(accent, Offset(marker, 4.dp.toPx()), Offset(marker, size.height - 4.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                    }
                }

                // RTL 时水平位移取反。
                val dx = current.position.x - current.start.x
                // offset applies x relative to the layout direction, so the finger delta is
                // flipped into the same logical units as item.offset.
                val signedDx = if (rtl) -dx else dx
                NotebookChip(
                    item, selected = item.id == activeNotebookId, floating = true,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset { IntOffset((current.item.offset + signedDx).roundToInt(), 0) }
                        .height(chipH)
                        .widthIn(max = maxWidth)
                        .clearAndSetSemantics { },
                )
            }
        } // BoxWithConstraints
    } // 外层 Row
}

/**
 * Finds the first visible item whose midpoint lies past the pointer and inserts before it; if
 * there is none, the slot is after the last visible item. The index is adjusted for the source's
 * removal. Example: source 1, pointer between the midpoints of items 3 and 4; the hit is 4 and the
 * index is 3, so the item lands between old items 3 and 4. Returns null when nothing is visible.
 */
internal fun notebookDropSlot(
    layout: LazyListLayoutInfo,
    sourceIndex: Int,
    pointerX: Float,
): NotebookDropSlot? {
    val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return null
    val hit = layout.visibleItemsInfo
        .firstOrNull { pointerX < it.offset + it.size / 2f }
    val target = hit?.index ?: (lastVisible.index + 1)
    // Targets after the source move down by one, because removing the source shifts them left;
    // targets at or before it stay the same.
    val index = if (target > sourceIndex) target - 1 else target
    val gap = layout.mainAxisItemSpacing / 2f
    // The marker sits half a spacing before the hit item's start, or half a spacing after the last
    // visible item's end.
    val markerX = if (hit != null) {
        hit.offset - gap
    } else {
        lastVisible.offset + lastVisible.size + gap
    }
    return NotebookDropSlot(index, markerX)
}

/** 生词本 Chip：选中时青色实底；提供 onDelete 时支持长按删除的无障碍操作。 */
@Composable
internal fun NotebookChip(
    nb: Notebook,
    selected: Boolean,
    floating: Boolean,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // 圆角矩形
    val radius = sdp(18)
    val shape = RoundedCornerShape(radius)
    // Notebooks with no catalog style fall back to the plain surface colors.
    val style = catalogChipStyle(nb)
        ?: CatalogChipStyle(Stellar.surfaceHigh, Stellar.onSurfaceVariant)
    // Selection replaces the catalog style completely, so a selected catalog chip uses the cyan
    // fill.
    val activeStyle = if (selected) CatalogChipStyle(Stellar.cyan, Stellar.onPrimary) else style
    // The first match wins: the floating overlay always gets a solid cyan or contrasting border,
    // then a dashed catalog border, then a faint outline for unselected chips; selected chips get
    // no extra border.
    val surfaceModifier = when {
        floating -> Modifier.border(1.5.dp, if (selected) Stellar.onPrimary else Stellar.cyan, shape)
        activeStyle.dashedBorder != null -> Modifier.drawBehind {
            // Drawn inset by half the stroke so the whole dashed line stays inside the rounded
            // clip.
            val stroke = 1.dp.toPx()
            drawRoundRect(
                color = activeStyle.dashedBorder,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(size.width - stroke, size.height - stroke),
                cornerRadius = CornerRadius(radius.toPx()),
                style = Stroke(
                    width = stroke,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                ),
            )
        }
        !selected -> Modifier.border(1.dp, Stellar.outline.copy(alpha = 0.35f), shape)
        else -> Modifier
    }
    // 长按删除通过 onLongClick 语义操作提供。
    val clickMod = if (onClick != null) {
        // The long-press delete action here is for accessibility services only; a touch long press
        // is handled by the switcher's gesture on the enclosing list.
        Modifier
            .semantics(mergeDescendants = false) { this.selected = selected; if (onDelete != null) onLongClick("删除生词本") { onDelete(); true } }
            .clickable(role = Role.Button, onClick = onClick)
    } else Modifier
    // clip comes before background so the fill follows the rounded shape, and padding comes last
    // so the whole chip, padding included, stays clickable.
    Row(
        modifier
            .clip(shape)
            .background(activeStyle.background)
            .then(surfaceModifier)
            .then(clickMod)
            .padding(horizontal = sdp(12)),
        horizontalArrangement = Arrangement.spacedBy(sdp(4)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            nb.name,
            Modifier.weight(1f, fill = false),
            color = activeStyle.foreground,
            fontSize = ssp(13),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (nb.isLocked) {
            Icon(Icons.Filled.Lock, contentDescription = "不可删除", modifier = Modifier.size(sdp(12)), tint = activeStyle.foreground)
        }
    }
}

/**
 * Matches either the slug or a keyword in the name, and the first matching branch wins, so a name
 * that contains two keywords gets the earlier style. Every other notebook gets null.
 */
private fun catalogChipStyle(notebook: Notebook): CatalogChipStyle? = when {
    notebook.slug == "zhongkao" || "中考" in notebook.name -> CatalogChipStyle(
        background = Color(0xFF2C3348),
        foreground = Color(0xFFD4D8E8),
        dashedBorder = Color(0xB396A0C0),
    )
    notebook.slug == "gaokao" || "高考" in notebook.name -> CatalogChipStyle(
        background = Color(0xFF3A2C3A),
        foreground = Color(0xFFE4D0DE),
        dashedBorder = Color(0xB3B894AD),
    )
    notebook.slug == "cet4" || "四级" in notebook.name -> CatalogChipStyle(
        background = Color(0xFF243F3F),
        foreground = Color(0xFFD5E3E2),
        dashedBorder = Color(0xB38FAEAD),
    )
    notebook.slug == "cet6" || "六级" in notebook.name -> CatalogChipStyle(
        background = Color(0xFF3A3529),
        foreground = Color(0xFFD8CEB6),
        dashedBorder = Color(0xB3B0A584),
    )
    else -> null
}
