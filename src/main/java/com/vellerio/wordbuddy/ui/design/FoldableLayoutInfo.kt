package com.vellerio.wordbuddy.ui.design

enum class FoldableFormFactor { TriFold, DualFold, Phone }

enum class FoldPosture { Tabletop, BookHalf, FlatUnfolded, Compact }

/** What [computeFoldableLayoutInfo] makes of the window and its folds. */
data class FoldableLayoutInfo(
    val formFactor: FoldableFormFactor,
    val posture: FoldPosture,
    val windowWidthDp: Float,
    val windowHeightDp: Float,
    /** The width one pane is designed against; [sdp] and [ssp] scale by it. */
    val designReferenceWidthDp: Float,
    val hingeGutters: List<HingeGutter>,
    val shouldUseDualPane: Boolean,
    val isTabletop: Boolean,
) {
    companion object {
        val Phone = FoldableLayoutInfo(
            formFactor = FoldableFormFactor.Phone,
            posture = FoldPosture.Compact,
            windowWidthDp = DESIGN_WIDTH_DP,
            windowHeightDp = 780f,
            designReferenceWidthDp = DESIGN_WIDTH_DP,
            hingeGutters = emptyList(),
            shouldUseDualPane = false,
            isTabletop = false,
        )
    }
}
