/*
 * Runs a pool mini-game screen on top of CampusPoolGame, which holds the table, balls and rules
 * and is saved as a FloatArray through PoolSaver. The composable copies the game's phase and
 * potted count into Compose state, and a frame loop advances the simulation or grows shot power
 * while balls roll or a charge is held. A drag on the table sets the aim. Holding Space, Enter or
 * the round button stores a start time in charging, and letting go fires the shot. PoolTable
 * redraws from the game object each time the redraw counter changes. Putting a new CampusPoolGame
 * into game.value resets every piece of state remembered against it.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

private val PoolGold = Color(0xFFFFD568)

/**
 * Indexed by ball.number, so ball numbers must stay within 0..9. Entry 0 is white, and number 0 is
 * also the one ball drawn without a numbered label.
 */
private val PoolBallColors = listOf(
    Color.White, Color(0xFFFDD835), Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF8E24AA),
    Color(0xFFFB8C00), Color(0xFF2E7D32), Color(0xFF6D1B1B), Color(0xFF212121), Color(0xFFE2B51F),
)

/**
 * Stores the game as the FloatArray from snapshot() and rebuilds it with CampusPoolGame.restore,
 * so rememberSaveable can keep it across activity recreation.
 */
private val PoolSaver: Saver<CampusPoolGame, FloatArray> = Saver(
    save = { it.snapshot() },
    restore = CampusPoolGame.Companion::restore,
)

@Composable
fun CampusRecessPool(onExit: () -> Unit, onComplete: () -> Unit) {
    val game = rememberSaveable(stateSaver = PoolSaver) {
        mutableStateOf(CampusPoolGame(0))
    }
    // These states are keyed to game.value, so a retry or next level drops any charge, sets power
    // back to zero and takes phase and potted fresh from the new game.
    val phase = remember(game.value) { mutableStateOf(game.value.phase) }
    val potted = remember(game.value) { mutableIntStateOf(game.value.potted) }
    val redraw = remember(game.value) { mutableIntStateOf(0) }
    val charging = remember(game.value) { mutableStateOf<Long?>(null) }
    val power = remember(game.value) { mutableFloatStateOf(0f) }
    // charging holds the elapsedRealtimeNanos value from when the press began, and null means no
    // charge is in progress.
    val isCharging = charging.value != null
    val canAim = phase.value == PoolPhase.Ready
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val sounds = remember(context) { CampusAnswerSounds(context) }
    // Levels are zero-based, so the last level is the one numbered Levels - 1.
    val lastLevel = game.value.level + 1 == CampusPoolGame.Levels
    // Read at each pause, so the charge of the game now on the table is the one cleared.
    val currentCharging by rememberUpdatedState(charging)
    val currentPower by rememberUpdatedState(power)
    // Clearing the charge on ON_PAUSE ends the frame loop's charging condition, so a press held
    // while the app leaves the foreground does not keep building power. The sound player is closed
    // only when the effect is disposed.
    DisposableEffect(sounds, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                currentCharging.value = null
                currentPower.floatValue = 0f
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            sounds.close()
        }
    }
    val focus = remember { FocusRequester() }
    // Focus is needed for the key handler below to receive Space and Enter.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Restarts whenever the game, the phase or the charging state changes, but only loops while
    // balls roll or a charge is held. repeatOnLifecycle stops the loop below RESUMED and runs it
    // again later, and each run starts with a fresh timestamp.
    LaunchedEffect(game.value, phase.value, isCharging, lifecycle) {
        if (phase.value == PoolPhase.Rolling || isCharging) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                var last = SystemClock.elapsedRealtimeNanos()
                // Reads game.value and charging.value directly rather than the effect's keys, so
                // the loop ends on the frame where the balls stop or the charge is released.
                while (isActive && (game.value.phase == PoolPhase.Rolling || charging.value != null)) {
                    withFrameNanos {
                        val now = SystemClock.elapsedRealtimeNanos()
                        // dt is in seconds and capped at 0.05. A 16.7 ms frame steps the game by
                        // 0.0167 s, while a 200 ms stall steps it by only 0.05 s.
                        val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
                        last = now
                        val started = charging.value
                        if (game.value.phase == PoolPhase.Rolling) {
                            // Potting an object ball plays the stamp sound, and every other pocket
                            // event plays play(false).
                            game.value.advance(dt) { event ->
                                if (event == PoolPocketEvent.ObjectBall) sounds.stamp() else sounds.play(false)
                            }
                        } else if (started != null) {
                            // Power is computed from the seconds held so far, and the mapping
                            // lives in CampusPoolGame.power.
                            power.floatValue = CampusPoolGame.power((now - started) / 1_000_000_000f)
                        }
                        phase.value = game.value.phase
                        potted.intValue = game.value.potted
                        // PoolTable reads this counter inside its Canvas, so every frame redraws
                        // the table even when phase and potted are unchanged.
                        redraw.intValue++
                    }
                }
            }
        }
    }

    // Used by the accessibility click with a fixed power. The charge is cleared first, and if
    // shoot returns false nothing else changes.
    fun fire(value: Float) {
        charging.value = null
        power.floatValue = 0f
        if (game.value.shoot(value)) {
            sounds.goalTick()
            phase.value = game.value.phase
            redraw.intValue++
        }
    }

    fun release() {
        releaseCampusPoolShot(charging, sounds, power, game, phase, redraw)
    }

    fun aimAt(vector: PoolVector) = campusRecessPoolAimAt(game, redraw, vector)

    Box(Modifier.fillMaxSize().background(Color(0xFF1A2433))) {
        Box(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)
                .focusRequester(focus)
                // 空格或回车：按住蓄力，松开击球。
                .onPreviewKeyEvent { event ->
                    if (event.key != Key.Spacebar && event.key != Key.Enter) {
                        // Any other key is left unhandled so it passes on to other handlers.
                        false
                    } else when (event.type) {
                        KeyEventType.KeyDown -> {
                            // Key auto-repeat sends more KeyDown events, and the null check keeps
                            // the first timestamp so holding the key does not restart the charge.
                            if (canAim && charging.value == null) {
                                charging.value = SystemClock.elapsedRealtimeNanos()
                                power.floatValue = 0f
                            }
                            true
                        }
                        KeyEventType.KeyUp -> { release(); true }
                        else -> false
                    }
                }.focusable(),
        ) {
            CampusFrame { screenWidth ->
                val centerX = screenWidth / 2f
                // The scale is capped at 0.85 and otherwise fits the table into the screen width
                // minus 68. For example, a screen width of 68 + 0.5 × TableWidth gives a scale of
                // 0.5.
                val scale = minOf(0.85f, (screenWidth - 68f) / CampusPoolGame.TableWidth)
                val tableWidth = CampusPoolGame.TableWidth * scale
                // The board is at least 425 wide, but never wider than the screen minus 28.
                val boardWidth = minOf(screenWidth - 28f, maxOf(425f, tableWidth))
                val boardLeft = centerX - boardWidth / 2f
                val boardRight = centerX + boardWidth / 2f
                val titleWidth = screenWidth * 0.72f

                ResultLabel("课间时间 · 台球　第 ${game.value.level + 1} / ${CampusPoolGame.Levels} 关", bounds(centerX, 23f, titleWidth, 32f), sp(20f), PoolGold)

                val tableFrame = bounds(centerX, 181f, tableWidth, CampusPoolGame.TableHeight * scale)
                PoolTable(game.value, tableFrame, { redraw.intValue }, { power.floatValue })
                // Keyed to the game, so the drag handler starts again for each new level or retry.
                Box(tableFrame.pointerInput(game.value) {
                    // 把触点换算成球桌坐标后瞄准。
                    fun toTable(point: Offset) = PoolVector(point.x * CampusPoolGame.TableWidth / size.width, point.y * CampusPoolGame.TableWidth / size.width)
                    detectDragGestures(onDragStart = { offset ->
                        if (charging.value == null) aimAt(toTable(offset))
                    }) { change, _ ->
                        change.consume()
                        if (charging.value == null) aimAt(toTable(change.position))
                    }
                })

                // Counts the assisted shots still left and is clamped at zero so the assist part
                // of the label disappears. For example, AssistedShots 2 and shots 1 gives 1.
                val assist = (CampusPoolGame.AssistedShots - game.value.shots).coerceAtLeast(0)
                ResultLabel("进球 ${potted.intValue}/${game.value.goal} · 剩 ${(game.value.shotLimit - game.value.shots)} 杆${if (assist > 0) " · 辅助 $assist 杆" else ""}", bounds(boardLeft + (boardWidth - 189f) / 2f, 341f, boardWidth - 189f, 38f), sp(15f), Color.White)
                Box(bounds(boardRight - 116f, 341f, 122f, 36f).background(Color(0xFF304359), RoundedCornerShape(dp(10f)))) {
                    val text = when {
                        isCharging -> "力度 " + (power.floatValue * 100f).roundToInt() + "%"
                        phase.value == PoolPhase.Rolling -> "等球停稳"
                        else -> "按住蓄力"
                    }
                    ResultLabel(text, bounds(61f, 11f, 116f, 18f), sp(12f), PoolGold)
                    Box(bounds(61f, 26f, 102f, 6f).background(Color(0xFF111E30), CircleShape)) {
                        // Power is used as the fill fraction of the bar, so a value of 0.4 fills
                        // 40% of its width.
                        Box(Modifier.fillMaxWidth(power.floatValue).fillMaxHeight().background(PoolGold, CircleShape))
                    }
                }
                // The semantics give accessibility services a click that fires at power 0.65, or
                // mark the button disabled when the phase is not Ready.
                Box(bounds(boardRight - 24f, 341f, 48f, 48f).background(if (canAim) PoolGold else Color(0xFF24354A), CircleShape).border(dp(1.5f), if (canAim) PoolGold else Color(0xFF52647B), CircleShape).semantics {
                    role = Role.Button
                    if (canAim) onClick("击球") { fire(0.65f); true } else disabled()
                }.pointerInput(game.value) {
                    // Each pass handles one press. Presses are ignored when the phase is not Ready
                    // or no shots are left, and otherwise the charge starts and the code waits
                    // until every pointer is up.
                    while (true) {
                        val down = awaitPointerEventScope { awaitFirstDown(requireUnconsumed = false) }
                        if (phase.value != PoolPhase.Ready || game.value.shots >= game.value.shotLimit) continue
                        charging.value = SystemClock.elapsedRealtimeNanos()
                        power.floatValue = 0f
                        // The finally block runs release even if this coroutine is cancelled
                        // mid-press, for example when the game key changes, so a started charge is
                        // always handed to release.
                        try { awaitPointerEventScope { while (currentEvent.changes.any { it.pressed }) awaitPointerEvent() } } finally { release(); down.consume() }
                    }
                }) { ResultLabel(if (isCharging) "松手" else "蓄力", Modifier.fillMaxSize(), sp(13f), if (canAim) Color(0xFF2C2417) else Color(0xFF9DA9BA)) }
                ResultLabel("拖动球桌瞄准 · 按住蓄力 · 松手击球", bounds(centerX, 377f, screenWidth - 20f, 19f), sp(12f), Color(0xFFBBCADB))

                // The result overlay appears only in the two end phases and covers the centre of
                // the table.
                if (phase.value == PoolPhase.Cleared || phase.value == PoolPhase.Failed) {
                    val clear = phase.value == PoolPhase.Cleared
                    val overlayWidth = minOf(300f, titleWidth)
                    Box(bounds(centerX, 181f, overlayWidth, 152f).background(Color(0xF2213146), RoundedCornerShape(dp(16f))).border(dp(2f), PoolGold, RoundedCornerShape(dp(16f)))) {
                        ResultLabel(
                            if (!clear) "本关杆数已用完" else if (lastLevel) "三关全过 · 格子通过！" else "第 ${game.value.level + 1} 关通过！",
                            bounds(overlayWidth / 2f, 49f, overlayWidth - 18f, 40f),
                            sp(22f),
                            PoolGold,
                        )
                        CampusButton(
                            if (!clear) "重试本关" else if (lastLevel) "返回棋盘" else "下一关",
                            {
                                // onComplete is called only after the last level is cleared.
                                if (clear && lastLevel) onComplete()
                                else {
                                    // A retry builds a fresh game at the same level and a clear
                                    // moves to the next level. Either way the new instance resets
                                    // all state keyed to game.value.
                                    game.value = CampusPoolGame(game.value.level + if (clear) 1 else 0)
                                }
                            },
                            bounds(overlayWidth / 2f, 107f, 140f, 43f),
                        )
                    }
                }
            }
        }
        // Placed outside the cutout-padded box, so the menu aligns to the full screen's top-end
        // corner.
        CampusMenu(Modifier.align(Alignment.TopEnd), onExit, compact = true)
    }
}

@Composable
private fun PoolTable(game: CampusPoolGame, modifier: Modifier, drawFrame: () -> Int, power: () -> Float) {
    // The Paint is remembered so it is not allocated on every frame, and its text size of 9 is in
    // table units because it is drawn inside the scale transform.
    val labelPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; textAlign = Paint.Align.CENTER; typeface = Typeface.create("monospace", Typeface.BOLD); textSize = 9f } }
    Canvas(modifier) {
        // The value is discarded, since the call only reads the redraw counter so that the drawing
        // follows each frame.
        drawFrame()
        val tableScale = size.width / CampusPoolGame.TableWidth
        withTransform({ scale(tableScale, tableScale, Offset.Zero) }) {
            // The rail and its outline extend 13 units beyond the playing surface on every side.
            drawRoundRect(Color(0xFF6D4D40), Offset(-13f, -13f), Size(626f, 312f), CornerRadius(12f))
            drawRoundRect(Color(0xFF151518), Offset(-13f, -13f), Size(626f, 312f), CornerRadius(12f), style = Stroke(3f))
            drawRect(Color(0xFF1F8A4D), size = Size(CampusPoolGame.TableWidth, CampusPoolGame.TableHeight))
            drawRect(Color(0xFF22382D), size = Size(CampusPoolGame.TableWidth, CampusPoolGame.TableHeight), style = Stroke(2f))
            for (pocket in CampusPoolGame.Pockets) drawCircle(Color(0xFF080808), 16f, pocket.offset())

            if (game.phase == PoolPhase.Ready) {
                val aim = game.aim
                val origin = game.cue.position
                // The cue pulls back 15 units at zero power and 47 at power 1 (1 × 32 + 15).
                val backOffset = power() * 32f + 15f
                val cuePosition = origin - aim * backOffset
                // The butt runs from 79 to 43 units behind the cue position and the shaft from 45
                // to 0, so the two segments overlap by 2 units.
                drawLine(Color(0xFF9A5328), (cuePosition - aim * 79f).offset(), (cuePosition - aim * 43f).offset(), 7f, StrokeCap.Round)
                drawLine(Color(0xFFF8DBA1), (cuePosition - aim * 45f).offset(), cuePosition.offset(), 4f, StrokeCap.Round)
                // When guide() returns null, no aiming lines are drawn.
                game.guide()?.let { guide ->
                    val guideStart = origin + aim * 10f
                    // A squared length above 100 means the line is longer than 10 units, which
                    // skips guides shorter than the 10-unit gap in front of the cue ball.
                    if ((guide.contact - origin).lengthSquared() > 100f) {
                        drawPoolGuide(Color.White.copy(alpha = 0.82f), guideStart.offset(), guide.contact.offset())
                    }
                    val objectBall = guide.objectBall
                    val objectEnd = guide.objectEnd
                    // The ghost ball at the contact point and the object ball's path are drawn
                    // only when both ends are known.
                    if (objectBall != null && objectEnd != null) {
                        drawCircle(Color.White.copy(alpha = 0.20f), CampusPoolGame.Radius, guide.contact.offset())
                        drawCircle(Color.White.copy(alpha = 0.62f), CampusPoolGame.Radius, guide.contact.offset(), style = Stroke(1.3f))
                        val path = objectEnd - objectBall
                        if (path.lengthSquared() > 100f) {
                            // The path starts 10 units along its direction so the dashes do not
                            // begin at the object ball's centre.
                            val start = objectBall + (path.normalized() * 10f)
                            drawPoolGuide(PoolGold, start.offset(), objectEnd.offset())
                        }
                    }
                }
            }
            for (ball in game.balls) {
                // Pocketed balls stay in the list but are not drawn.
                if (ball.pocketed) continue
                val center = ball.position.offset()
                drawCircle(PoolBallColors[ball.number], CampusPoolGame.Radius, center)
                drawCircle(Color(0xFF151518), CampusPoolGame.Radius, center, style = Stroke(1.5f))
                if (ball.number != 0) {
                    drawCircle(Color.White, 5.2f, center)
                    // The label is drawn on the native canvas with Paint centring it horizontally,
                    // and the 3-unit shift roughly centres it vertically.
                    drawContext.canvas.nativeCanvas.drawText(ball.number.toString(), center.x, center.y + 3f, labelPaint)
                }
            }
        }
    }
}

/**
 * Draws dashes 7 units long that start every 13 units, with the last dash clipped at the end. For
 * a distance of 20 this gives dashes from 0 to 7 and from 13 to 20.
 */
private fun DrawScope.drawPoolGuide(color: Color, start: Offset, end: Offset) {
    val delta = end - start
    val distance = delta.getDistance()
    // Returning early on a zero length avoids dividing by zero when computing the direction.
    if (distance <= 0f) return
    val direction = delta / distance
    var offset = 0f
    while (offset < distance) {
        drawLine(color, start + direction * offset, start + direction * minOf(offset + 7f, distance), 2f)
        offset += 13f
    }
}

private fun PoolVector.offset() = Offset(x, y)
