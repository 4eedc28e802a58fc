/*
 * Draws one academy board-game screen: tiles in columns, a hopping pawn, dice, lane choice at
 * forks, a flashing STOP label and an error card. A dice face goes through catalog.steps into a
 * BoardHop; the hop effect animates hopProgress, moves renderedColumn and plays the hop sound one
 * column at a time, then reports through onFinishHop. While run.phase is Landing, a second effect
 * flashes STOP and calls onLand. A fork tile with no lane shows CampusFork, which sets
 * blinkingLane and calls onChooseLane. The state hop, finishedHop and renderedColumn is shared
 * between these effects, the camera and the Canvas.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.animation.ValueAnimator
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile
import kotlinx.coroutines.delay
import kotlin.math.floor
import kotlin.math.max

/**
 * Fraction of each hop step that the pawn spends in the air. The rest of the step, 0.16129035
 * below, is the touchdown interval in which the landing tile swells.
 */
private const val CampusFlight = 0.83870965f
/**
 * Duration of each column of a hop, with linear easing, so a 3-column hop lasts 930 ms.
 */
private const val CampusHopMs = 310

@Composable
fun CampusBoard(
    art: CampusArt, catalog: AcademyCampusCatalog, stage: String,
    run: CampusRun, tile: AcademyCampusTile, enabled: Boolean,
    error: String?,
    onChooseLane: (Int) -> Unit, onFinishHop: (Int, Int) -> Unit,
    onLand: () -> Unit, onBack: (() -> Unit)?,
    onRanking: () -> Unit, onExit: () -> Unit,
) {
    val context = LocalContext.current
    // Kept across recompositions with at most two streams; released by the DisposableEffect when
    // it leaves composition.
    val pool = remember {
        SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build(),
            ).build()
    }
    val hopSound = remember(pool) {
        pool.load(
            context,
            R.raw.academy_news_key,
            1,
        )
    }
    DisposableEffect(pool) { onDispose(pool::release) }
    // hop is the move in flight, or null. finishedHop keeps the last completed hop so the camera
    // can keep its framing. renderedColumn advances tile by tile during a hop instead of jumping
    // to run.column.
    var hop by remember { mutableStateOf<BoardHop?>(null) }
    var finishedHop by remember { mutableStateOf<BoardHop?>(null) }
    var renderedColumn by remember { mutableStateOf(run.column) }
    var stopVisible by remember { mutableStateOf(false) }
    val hopProgress = remember { Animatable(0f) }
    // lane whose tiles blink after a fork choice; 0 when none
    var blinkingLane by remember(run.column) { mutableStateOf(0) }
    var laneFrame by remember { mutableStateOf(1f) }
    val lane = run.lane
    // True while standing on a fork tile before a lane has been picked.
    val forkTile = tile.kind == "fork" && lane == 0
    val inLane = run.phase == CampusPhase.Landing
    // the run of two-tile columns directly ahead of the pawn
    val forkColumns = remember(run.column, catalog) {
        ((run.column + 1) until catalog.columns.size).takeWhile { catalog.columns[it].tiles.size == 2 }
            .toSet()
    }
    // The dice are hidden while a lane is unchosen, during landing and while a chosen lane is
    // still blinking.
    val canRoll =
        enabled && !forkTile && !inLane && blinkingLane == 0
    // Null when the catalog has no rule for this tile.
    val ruleKind: String? = catalog.rules[tile.id]?.optString("kind")
    // Keyed on renderedColumn so the count updates after each touchdown of a hop. The name is 升学
    // if the stop column holds any promotion tile, otherwise 毕业. The count is 0 on the stop
    // itself, else the path size from catalog.steps with an unbounded face.
    val stopLabel = remember(renderedColumn, catalog, lane) {
        catalog.nextStop(renderedColumn)?.let {
            val name = if (catalog.columns[it].tiles.any {
                    it.kind.startsWith("promotion")
                }
            ) {
                "升学"
            } else {
                "毕业"
            }
            "离${name}还有 ${if (it == renderedColumn) 0 else catalog.steps(renderedColumn, lane, Int.MAX_VALUE).size} 层次。"
        } ?: "请点击骰子将其停下。"
    }
    // Blinks for 120 + 3 × 360 + 200 = 1400 ms, with rolling blocked throughout. When system
    // animators are disabled, it clears at once.
    LaunchedEffect(blinkingLane) {
        if (blinkingLane == 0) return@LaunchedEffect
        if (!ValueAnimator.areAnimatorsEnabled()) {
            blinkingLane = 0
            return@LaunchedEffect
        }
        delay(120)
        repeat(3) {
            laneFrame = 0.15f
            delay(180)
            laneFrame = 1f
            delay(180)
        }
        delay(200)
        blinkingLane = 0
    }
    // Outside a hop, renderedColumn follows run.column directly; during a hop only the hop effect
    // moves it.
    LaunchedEffect(
        run.column,
    ) { if (hop == null) renderedColumn = run.column }
    // Runs once per new hop: it animates from 0 up to the path length in steps, then hands back
    // the result.
    LaunchedEffect(hop) {
        val current = hop ?: return@LaunchedEffect
        hopProgress.snapTo(0f)
        hopProgress.animateTo(
            targetValue = current.path.size.toFloat(),
            animationSpec = tween(current.path.size * CampusHopMs, easing = LinearEasing),
        ) {
            // Adding the touchdown remainder switches columns exactly when a step reaches
            // CampusFlight. Example: value 0.80 floors 0.96 to 0, still the origin; value 0.84
            // floors 1.0013 to 1, path[0], and the sound plays.
            val shown = floor(value + 0.16129035f).toInt().coerceIn(0, current.path.size)
            val next = if (shown == 0) current.origin else current.path[shown - 1]
            if (next != renderedColumn) {
                renderedColumn = next
                pool.play(hopSound, 0.65f, 0.65f, 1, 0, 1f)
            }
        }
        // Set before reporting, so once run.column equals the hop's last column the camera keeps
        // the hop framing instead of snapping back.
        finishedHop = current
        onFinishHop(current.path.last(), current.die)
        // Cleared last so the Canvas interpolates until the very end of the animation.
        hop = null
    }

    // Re-launches when the phase, column or enabled flag changes. error, forkTile, ruleKind and
    // tile are read at launch time.
    LaunchedEffect(inLane, run.column, enabled) {
        if (!inLane || !enabled || forkTile || error != null) return@LaunchedEffect
        // Path or chapters rules, and studyAbroad or recess tiles, land at once without the STOP
        // flash.
        if (ruleKind == "path" || ruleKind == "chapters" ||
            tile.kind in setOf("studyAbroad", "recess")
        ) {
            onLand()
            return@LaunchedEffect
        }
        // flash the STOP label before landing
        stopVisible = true
        // The flash takes 120 + 3 × 360 + 350 = 1550 ms before onLand.
        delay(120)
        repeat(3) {
            stopVisible = false
            delay(180)
            stopVisible = true
            delay(180)
        }
        delay(350)
        stopVisible = false
        onLand()
    }
    Box(Modifier.fillMaxSize()) {
        CampusFrame { width ->
            val geometry = remember(width, catalog, stage) { BoardGeometry(width, catalog, stage) }
            val background = remember(art, geometry.forked) {
                art.image(if (geometry.forked) "front_forked" else "front_elementary")
            }
            val pawnSprite = remember(art) { art.image("pawns") }
            // One image for each distinct tile kind that has a sprite frame, plus recess whatever
            // its frame.
            val tileSprites = remember(art, catalog) {
                catalog.columns.flatMap { it.tiles }.map { it.kind }.distinct()
                    .filter { it in art.sprites || it == "recess" }
                    .associateWith { art.image("tiles/$it") }
            }
            // The extra-tile frame is loaded only when a recess image exists to sit inside it.
            val questionFrame = remember(art, tileSprites) {
                if (tileSprites["recess"] != null) art.image("tiles/extra") else null
            }
            val settled = geometry.location(run.column, lane)
            // Applies only while the finished hop ended on the column the run now reports.
            val visible = finishedHop?.takeIf { it.path.last() == run.column }
            // after a hop the camera keeps the hop's origin in view as far as possible
            val camera = if (visible == null) {
                geometry.cameraX(settled.x, 0.24f)
            } else {
                val origin = geometry.cameraX(geometry.location(visible.origin, lane).x, 0.24f)
                val target = geometry.cameraX(settled.x, 0.62f)
                // The smaller of the two camera positions is used, so the view does not pass the
                // hop's origin.
                minOf(origin, target)
            }

            Canvas(Modifier.fillMaxSize()) {
                drawCampusImage(background, Offset.Zero, size)
                val displayScale = size.height / CampusHeight
                val moving = hop
                var pawn = settled
                var draw = camera
                var zoomedColumn = -1
                var zoomScale = 1f
                if (moving != null) {
                    // Example: with a 3-column path and value 1.5, hopIndex is 1 and p is 0.5. At
                    // value 3, hopIndex clamps to 2 and p becomes 1.
                    val raw = hopProgress.value.coerceIn(0f, moving.path.size.toFloat())
                    val hopIndex = raw.toInt().coerceAtMost(moving.path.lastIndex)
                    val p = (raw - hopIndex).coerceIn(0f, 1f)
                    val start = geometry.location(
                        if (hopIndex == 0) moving.origin else moving.path[hopIndex - 1],
                        lane
                    )
                    val end = geometry.location(moving.path[hopIndex], lane)
                    // Midpoint in x, offset 42 from the larger y, forming a two-segment arc.
                    val peak = Offset((start.x + end.x) / 2f, max(start.y, end.y) + 42f)
                    // Stretches the flight so it finishes at p = CampusFlight. Example: p = 0.42
                    // gives normal ≈ 0.5, the pawn at the peak; from p = 0.8387 on, the pawn sits
                    // on end.
                    val normal = (p / CampusFlight).coerceIn(0f, 1f)
                    pawn = if (normal < .5f) blendOffset(start, peak, normal * 2f)
                    else blendOffset(peak, end, normal * 2f - 1f)
                    val cameraStart =
                        geometry.cameraX(geometry.location(moving.origin, lane).x, 0.24f)
                    val cameraEnd =
                        geometry.cameraX(geometry.location(moving.path.last(), lane).x, 0.62f)
                    // Pans linearly over the whole hop from the origin framing toward the smaller
                    // of the start and end framings.
                    draw = cameraStart + (minOf(cameraStart, cameraEnd) - cameraStart) *
                            (raw / moving.path.size)
                    if (p >= CampusFlight) {
                        // the landing tile swells briefly once the pawn touches down
                        zoomedColumn = moving.path[hopIndex]
                        // Scale drops from 1.1 at touchdown to 1 at p = 1. Example: p = 0.92 gives
                        // 1 + 0.1 × 0.08 / 0.1613 ≈ 1.05.
                        zoomScale = 1f + .1f * (1f - p) / 0.16129035f
                    }
                }
                val scaleY = geometry.faceHeight / art.faceHeight
                geometry.columns.forEachIndexed { column, columnTiles ->
                    columnTiles.forEach { item ->
                        val local = geometry.screenPosition(item.position, draw)
                        // Skips tiles more than one tile width outside the visible span.
                        if (local.x < -item.width || local.x > width + item.width) return@forEach
                        // Only tiles of the chosen lane inside the fork columns blink; all other
                        // tiles stay opaque.
                        val alpha = if (column in forkColumns && blinkingLane != 0 &&
                            item.tile.lane == blinkingLane
                        ) {
                            laneFrame
                        } else 1f
                        val sprite = tileSprites[item.tile.kind]
                        // Recess tiles take their geometry from the extra-tile frame.
                        val frame = art.sprites[if (item.tile.kind == "recess") "extra" else item.tile.kind]
                        if (sprite != null && frame != null) {
                            // The swell applies to shared tiles (lane 0) and to tiles of the
                            // pawn's own lane in the landing column.
                            val scale = if (column == zoomedColumn &&
                                (item.tile.lane == 0 || item.tile.lane == lane)) zoomScale else 1f
                            // Frame sizes are in art units, and each sprite is scaled so its face
                            // matches the tile width and face height.
                            val spriteWidth = item.width / frame.faceWidth * geometry.zoom * scale
                            val spriteHeight = scaleY * geometry.zoom * scale
                            val spriteSize = Size(
                                frame.width * spriteWidth * displayScale,
                                frame.height * spriteHeight * displayScale
                            )
                            val spriteTopLeft = ((local + Offset(
                                frame.left * spriteWidth,
                                frame.top * spriteHeight
                            )) * displayScale)
                            if (item.tile.kind == "recess" && questionFrame != null) {
                                // recess tiles draw their image inside the extra-tile frame
                                drawCampusImage(
                                    questionFrame,
                                    spriteTopLeft, spriteSize, alpha
                                )
                                // The recess image is inset 4.3% and 5.5% from the frame's corner
                                // and fills 91.4% by 73.5% of it.
                                drawCampusImage(
                                    sprite,
                                    spriteTopLeft + Offset(
                                        spriteSize.width * 0.043f,
                                        spriteSize.height * 0.055f
                                    ),
                                    Size(
                                        spriteSize.width * 0.914f,
                                        spriteSize.height * 0.735f
                                    ), alpha
                                )
                            } else {
                                drawCampusImage(sprite, spriteTopLeft, spriteSize, alpha)
                            }
                        } else {
                            // Without a sprite, a plain rectangle is drawn, centred on the tile
                            // position.
                            val unit = item.width * geometry.zoom * displayScale
                            val square = Size(unit, geometry.faceHeight * geometry.zoom * displayScale)
                            val top = local * displayScale -
                                    Offset(square.width / 2f, square.height / 2f)
                            drawRect(Color(0xff335b88), top, square, alpha = alpha)
                        }
                    }
                }
                val pawnCenter = geometry.screenPosition(pawn, draw) * displayScale
                val zoom = geometry.zoom * displayScale
                val size = Size(60f * zoom, 46f * zoom)
                // The sprite's bottom centre sits on the pawn position.
                drawCampusImage(pawnSprite, pawnCenter - Offset(size.width / 2f, size.height), size)
            }

            CampusHud(
                run.lives,
                run.score,
                bounds(.135f * width, 20f, width * .24f, 37f)
            )
            Box(
                bounds(.57f * width, 32f, .55f * width, 37f)
                    .background(Color.Black, RoundedCornerShape(dp(4f)))
                    .then(
                        if (geometry.forked)
                            Modifier.border(dp(2f), Color(0xffcc2832), RoundedCornerShape(dp(4f)))
                        else Modifier
                    )
                    .semantics { contentDescription = "棋子，第 ${renderedColumn + 1} 格" },
                contentAlignment = Alignment.Center
            ) {
                Text(stopLabel, color = Color.White, fontSize = sp(18f), fontWeight = FontWeight.SemiBold)
            }
            // The stage card sits just above the board area, a little higher on unforked boards.
            val cardTop = (1f - geometry.boardShare - if (geometry.forked) 0.0625f else 0.0675f) *
                    CampusHeight
            // The first character of stage goes on the dark card and the remainder beside it in
            // white.
            Box(bounds(.115f * width, cardTop, 73f, 62f), contentAlignment = Alignment.Center) {
                Text(stage.take(1), color = Color(0xff222222), fontSize = sp(53f), fontWeight = FontWeight.Bold)
            }
            Box(bounds(.2f * width, cardTop, 75f, 65f), contentAlignment = Alignment.Center) {
                Text(stage.drop(1), color = Color.White, fontSize = sp(55f), fontWeight = FontWeight.Bold)
            }

            if (canRoll) {
                CampusDice(
                    art, run.die,
                    bounds(
                        width / 2f,
                        (if (geometry.forked) .415f else .48f) * CampusHeight - 18.5f,
                        150f, 171f
                    )
                ) { face ->
                    val path = catalog.steps(run.column, lane, face)
                    if (path.isNotEmpty()) hop = BoardHop(run.column, path, face)
                    else onFinishHop(run.column, face)
                }
            }

            if (enabled && forkTile) {
                CampusFork(width, geometry.forked) { selected ->
                    blinkingLane = selected; onChooseLane(selected)
                }
            } else if (enabled && error != null) {
                Box(
                    bounds(
                        width / 2f,
                        180f,
                        minOf(width * .7f, 480f),
                        140f
                    ).background(Color(0xea102841), RoundedCornerShape(dp(6f)))
                        .border(dp(2f), CampusGold, RoundedCornerShape(dp(6f))),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        this@CampusFrame.CampusLabel(error, 22f)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            CampusButton("重新抽题", onLand)
                            if (onBack != null) CampusButton("返回棋盘", onBack)
                        }
                    }
                }
            } else if (enabled && stopVisible) {
                // Exam tiles show a wider label with their campus text. The label is capped at the
                // board width, and x is clamped so it stays fully inside the board.
                val side = minOf(width, if (tile.kind.isExam()) 330f else 195f)
                val at = geometry.screenPosition(settled, camera)
                val x = at.x.coerceIn(side / 2f, width - side / 2f)
                Box(bounds(x, at.y, side, 105f), contentAlignment = Alignment.Center) {
                    this@CampusFrame.CampusLabel(
                        if (tile.kind.isExam()) tile.kind.getCampusLabel() else "STOP!",
                        66f, Color(0xfff83b30)
                    )
                }
            }
        }
        if (enabled) {
            CampusMenu(
                Modifier.align(Alignment.TopEnd),
                onExit,
                onRanking.takeIf { hop == null }
            )
        }
    }
}

/**
 * Linear interpolation: t = 0 gives a, t = 1 gives b, and t = 0.5 gives the midpoint.
 */
private fun blendOffset(a: Offset, b: Offset, t: Float) = a + (b - a) * t
