/*
 * Watches the window's size and the device's folds and turns them into a FoldableLayoutInfo that
 * FoldableLayoutProvider exposes to its content through LocalFoldableLayout.
 * computeFoldableLayoutInfo is a plain function: it picks a form factor from the number of
 * vertical folds or the window size, then a posture from fold states and width. It also converts
 * hinge bounds from pixels to dp and derives a design reference width. The pane and padding
 * composables read the local value to split or centre content around hinge gutters or a tabletop
 * fold.
 */
package com.vellerio.wordbuddy.ui.design

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.window.layout.DisplayFeature
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

/**
 * Composables that read this with no provider above them get the value built by this lambda.
 */
val LocalFoldableLayout: ProvidableCompositionLocal<FoldableLayoutInfo> =
    compositionLocalOf { FoldableLayoutInfo.Phone }

@Composable
fun FoldableLayoutProvider(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Window layout can only be tracked for an Activity, so any other context falls back to an
    // empty feature list.
    val activity = context as? Activity
    // Pixels per dp, needed because fold bounds arrive in pixels.
    val density = LocalDensity.current.density
    val layoutInfoFlow =
        remember(context) { WindowInfoTracker.getOrCreate(context) }
    val windowLayoutInfo =
        if (activity != null) {
            // The initial empty info lays out the first frame as if there were no fold, then
            // recomposes once real layout info is emitted.
            layoutInfoFlow
                .windowLayoutInfo(activity)
                .collectAsState(initial = WindowLayoutInfo(emptyList()))
        } else {
            // This state never changes, so without an Activity the form factor comes from window
            // size alone.
            remember { mutableStateOf(WindowLayoutInfo(emptyList())) }
        }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val layoutInfo = windowLayoutInfo.value
        val foldableInfo =
            remember(maxWidth, maxHeight, layoutInfo, density) {
                computeFoldableLayoutInfo(
                    widthDp = maxWidth.value,
                    heightDp = maxHeight.value,
                    density = density,
                    displayFeatures = layoutInfo.displayFeatures,
                )
            }
        CompositionLocalProvider(LocalFoldableLayout provides foldableInfo) {
            content()
        }
    }
}

fun computeFoldableLayoutInfo(
    widthDp: Float,
    heightDp: Float,
    density: Float,
    displayFeatures: List<DisplayFeature>,
): FoldableLayoutInfo {
    val foldingFeatures = displayFeatures.filterIsInstance<FoldingFeature>()
    val verticalFolds = foldingFeatures.filter { it.orientation == FoldingFeature.Orientation.VERTICAL }
    val horizontalFolds = foldingFeatures.filter { it.orientation == FoldingFeature.Orientation.HORIZONTAL }

    // With no folds, a 1000x700 dp window counts as DualFold, but 1000x500 counts as Phone.
    val formFactor = when {
        verticalFolds.size >= 2 -> FoldableFormFactor.TriFold
        verticalFolds.size == 1 -> FoldableFormFactor.DualFold
        widthDp >= 900f && heightDp >= 600f -> FoldableFormFactor.DualFold
        else -> FoldableFormFactor.Phone
    }
    // Tabletop means a horizontal fold that is half opened.
    val isTabletop = horizontalFolds.any { it.state == FoldingFeature.State.HALF_OPENED } ||
        foldingFeatures.any {
            it.state == FoldingFeature.State.HALF_OPENED &&
                it.orientation == FoldingFeature.Orientation.HORIZONTAL
        }

    // Order matters: a tabletop fold wins over BookHalf, which covers any other half-opened fold;
    // with none, any window at least 600 dp wide is FlatUnfolded, else Compact.
    val posture = when {
        isTabletop -> FoldPosture.Tabletop
        foldingFeatures.any { it.state == FoldingFeature.State.HALF_OPENED } ->
            FoldPosture.BookHalf
        formFactor != FoldableFormFactor.Phone && widthDp >= 680f -> FoldPosture.FlatUnfolded
        widthDp >= 600f -> FoldPosture.FlatUnfolded
        else -> FoldPosture.Compact
    }

    // Bounds are in pixels; widths under 12 dp are raised so a zero-width fold still gets a gap,
    // e.g. left 1400 px, width 0, density 2 gives start 700 dp, width 12 dp.
    val hingeGutters = verticalFolds.map { feature ->
        val bounds = feature.bounds
        val leftDp = bounds.left / density
        val gutterWidthDp = (bounds.width() / density).coerceAtLeast(12f)
        HingeGutter(startDp = leftDp, widthDp = gutterWidthDp)
    }.sortedBy { it.startDp }

    val hingeWidthDp = hingeGutters.sumOf { it.widthDp.toDouble() }
    // Usable width once the hinges are taken out.
    val paneWidth = (widthDp.toDouble() - hingeWidthDp).toFloat().coerceAtLeast(320f)
    // All three conditions must hold, so a size-only DualFold with no fold still qualifies once
    // its width reaches 680 dp.
    val shouldUseDualPane =
        (posture == FoldPosture.FlatUnfolded || posture == FoldPosture.BookHalf) &&
            paneWidth >= 680f &&
            formFactor != FoldableFormFactor.Phone
    // Example: TriFold 1200 dp with two 12 dp gutters gives 1176 / 3 = 392; a dual pane of 888
    // gives 444; otherwise the window width capped at 594.
    val designReferenceWidth =
        if (formFactor == FoldableFormFactor.TriFold) {
            paneWidth / 3f
        } else if (shouldUseDualPane) {
            paneWidth / 2f
        } else {
            widthDp.coerceAtMost(594f)
        }

    return FoldableLayoutInfo(
        formFactor = formFactor,
        posture = posture,
        windowWidthDp = widthDp,
        windowHeightDp = heightDp,
        designReferenceWidthDp = designReferenceWidth,
        hingeGutters = hingeGutters,
        shouldUseDualPane = shouldUseDualPane,
        isTabletop = isTabletop,
    )
}

@Composable
fun FoldableHingeGutter(
    gutter: HingeGutter,
    modifier: Modifier = Modifier,
) {
    // Reserves the hinge width across the full height so no content lands on the fold.
    Spacer(
        modifier
            .width(gutter.widthDp.dp)
            .fillMaxHeight()
            .background(Color.Transparent),
    )
}

@Composable
fun FoldableDualPaneRow(
    modifier: Modifier = Modifier,
    listWeight: Float = 0.42f,
    detailWeight: Float = 0.58f,
    listPane: @Composable () -> Unit,
    detailPane: @Composable () -> Unit,
) {
    val layoutInfo = LocalFoldableLayout.current
    // Fixed-width gutters take their space first; the Row splits what remains by the pane weights.
    Row(modifier.fillMaxSize()) {
        when (layoutInfo.formFactor) {
            FoldableFormFactor.TriFold -> {
                // With TriFold, the list gets one part and the detail two; the second gutter's
                // width becomes start padding inside the detail box rather than a spacer.
                val firstGutter = layoutInfo.hingeGutters.getOrNull(0)
                val secondGutter = layoutInfo.hingeGutters.getOrNull(1)
                Box(Modifier.weight(1f)) {
                    DesignScaleProvider { listPane() }
                }
                firstGutter?.let { FoldableHingeGutter(gutter = it) }
                Box(Modifier.weight(2f).padding(start = secondGutter?.widthDp?.dp ?: 0.dp)) {
                    DesignScaleProvider { detailPane() }
                }
            }
            else -> {
                Box(Modifier.weight(listWeight)) {
                    DesignScaleProvider { listPane() }
                }
                // Every gutter sits between the two panes, in left-to-right order from the sort
                // above.
                layoutInfo.hingeGutters.forEach { gutter ->
                    FoldableHingeGutter(gutter = gutter)
                }
                Box(Modifier.weight(detailWeight)) {
                    DesignScaleProvider { detailPane() }
                }
            }
        }
    }
}

@Composable
fun FoldableTabletopColumn(
    modifier: Modifier = Modifier,
    topWeight: Float = 0.58f,
    top: @Composable () -> Unit,
    bottom: @Composable () -> Unit,
) {
    val layoutInfo = LocalFoldableLayout.current
    // When not in tabletop posture, only top is drawn, bottom is never composed and modifier is
    // unused.
    if (!layoutInfo.isTabletop) {
        top()
        return
    }
    Column(modifier.fillMaxSize()) {
        Box(Modifier.weight(topWeight)) {
            top()
        }
        // hingeGutters holds only vertical folds, so this is the first vertical fold's width if
        // one exists, else 12 dp.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(
                    layoutInfo.hingeGutters.firstOrNull()?.widthDp?.dp ?: 12.dp,
                ),
        )
        // topWeight must stay below 1, because a Row or Column weight must be positive.
        Box(Modifier.weight(1f - topWeight)) {
            bottom()
        }
    }
}

@Composable
fun Modifier.foldableCenteredContent(): Modifier {
    val layoutInfo = LocalFoldableLayout.current
    // Example: a DualFold reference of 444 gives a cap of 666, so a 900 dp window gets 117 dp of
    // padding on each side.
    val maxWidth =
        when (layoutInfo.formFactor) {
            FoldableFormFactor.TriFold -> layoutInfo.designReferenceWidthDp * 2f
            FoldableFormFactor.DualFold -> layoutInfo.designReferenceWidthDp * 1.5f
            FoldableFormFactor.Phone -> 520f
        }
    return padding(horizontal = 0.dp)
        .then(
            if (layoutInfo.windowWidthDp > maxWidth) {
                Modifier.padding(
                    horizontal = ((layoutInfo.windowWidthDp - maxWidth) / 2f).coerceAtLeast(0f).dp,
                )
            } else {
                Modifier
            },
        )
}
