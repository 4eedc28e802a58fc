package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.ui.geometry.Offset
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import kotlin.math.max
import kotlin.math.min

/** The fixed geometry of one stage's board. */
internal class BoardGeometry(
    val width: Float,
    catalog: AcademyCampusCatalog,
    stage: String,
) {
    /** Forked levels give the board both rails and a larger share of the screen. */
    val forked =
        catalog.columns.any { column ->
            column.stage == stage && column.tiles.any { it.lane != 0 }
        }
    val boardShare = if (forked) 0.55f else 0.3875f

    val gap = max(4f, width * 0.008f)
    /**
     * The 6-unit left margin plus six gaps leaves room for six and a half tiles; at width 390 the
     * gap is 4 and a tile is 360 / 6.5 ≈ 55.4 wide.
     */
    private val tileSize = (width - 6f - gap * 6) / 6.5f

    /** Height available to a straight level's strip. */
    private val singleStrip = max(80f, 143.125f)

    /** Small phones keep every square on screen instead of clipping it away. */
    private val fit = min(1f, singleStrip / (1.4f * tileSize))
    val faceHeight = tileSize * 0.78f * fit
    private val baseHeight = tileSize * 0.24f * fit

    private val restY = faceHeight / 2 + 3f + baseHeight

    /** Lower rail front face and the distance to the upper rail (world units). */
    private val lowerY = restY + 0.2f * faceHeight
    private val laneGap = 1.72f * faceHeight

    /** Single-track squares sit above the lower rail. */
    private val singleY = lowerY + 0.42f * faceHeight

    /** One entry per catalog column, empty for other stages, so a counter can be placed on any square. */
    val columns: List<List<BoardSquare>>

    /** The rightmost board x shown on screen. */
    private val viewEnd: Float

    /** Uniform board-to-screen scale for the visible part of this level. */
    val zoom: Float

    /** Space kept below the board, in screen units. */
    private val verticalInset: Float

    init {
        var start = 6f
        var branch: Float? = null
        val built = mutableListOf<List<BoardSquare>>()
        for (column in catalog.columns) {
            // Another stage's column keeps its index but is not laid out.
            if (column.stage != stage) { built.add(emptyList()); continue }
            /** Promotion and graduation pieces get their own width. */
            val span =
                if (column.tiles.any { it.kind.startsWith("promotion") || it.kind == "graduation" }) {
                    2.1111112f * faceHeight
                } else {
                    tileSize
                }
            // This shadows the board width: it is the column's advance, gap included.
            val width = span + gap
            val squares =
                column.tiles.map { tile ->
                    /** Fork squares sit halfway between the two lanes. */
                    val y =
                        when {
                            // A lane takes priority over the fork kind, so only lane-0 forks sit
                            // halfway.
                            tile.lane == 1 -> lowerY + laneGap
                            tile.lane == 2 -> lowerY
                            tile.kind == "fork" -> lowerY + laneGap / 2
                            else -> singleY
                        }
                    BoardSquare(
                        tile = tile,
                        position = Offset(x = start + span / 2, y = y + tile.rise.toFloat() * faceHeight),
                        width = span,
                    )
                }
            start += width
            // Records the x just past the first fork column, which ends the view on straight
            // levels.
            if (branch == null && column.tiles.any { it.kind == "fork" }) branch = start
            built.add(squares)
        }
        columns = built

        /** A single-format level never shows the branch columns. */
        viewEnd = if (forked) start else branch ?: start

        /** Vertical extent of the visible tiles only. */
        val seen =
            (if (forked) columns.flatten() else columns.flatten().filter { it.position.x < viewEnd })
                .map { it.position.y }
        // An empty board falls back to the rest height, so the extent stays finite.
        val lowest = (seen.minOrNull() ?: restY) - faceHeight / 2 - baseHeight
        val highest = (seen.maxOrNull() ?: restY) + faceHeight / 2 + 4f

        /** Room kept below the lowest visible square. */
        val room = if (forked) 0f else restY - singleY
        // Keeps at least the room below the strip, and more if squares reach below 3.
        val protrusion = max(room, 3f - lowest)
        // The zoom never exceeds 1. A straight level fits into 0.3875 × 390 − 6 = 145.125 screen
        // units.
        zoom = min(1f, (boardShare * CampusHeight - 6f) / (highest + protrusion))
        verticalInset = protrusion * zoom
    }

    /** Where a counter standing on a column sits on the current rail. */
    fun location(column: Int, lane: Int): Offset =
        columns[column]
            .firstOrNull { it.tile.lane == 0 || it.tile.lane == lane }
            ?.position ?: columns[column].first().position

    /** Keeps the active piece exactly on one screen position while zooming. */
    fun cameraX(
        boardX: Float,
        screenRatio: Float,
    ): Float = (screenRatio * width - boardX * zoom).coerceIn(min(0f, width - viewEnd * zoom), 0f)

    /** Compose's y axis points down, while board height grows upward. */
    fun screenPosition(
        board: Offset,
        camera: Float,
    ): Offset =
        Offset(
            x = camera + board.x * zoom,
            y = CampusHeight - verticalInset - board.y * zoom,
        )
}
