/*
 * Simulates a small pool table for a game that is advanced in fixed time steps. The constructor
 * racks nine object balls behind a cue ball, and the game then moves through phases: aimToward and
 * shoot act only while Ready, and shoot switches to Rolling. advance feeds elapsed time into
 * simulate, which moves balls, pockets them, resolves contacts and cushions, and returns to Ready,
 * Cleared or Failed. guide traces the aim line for the first few shots, and snapshot and restore
 * carry the whole state through a flat float array.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.sequences.sequence

class CampusPoolGame(
    val level: Int,
) {
    class Ball(
        val number: Int,
        var position: PoolVector,
    ) {
        var velocity: PoolVector = PoolVector(0f, 0f)
        var pocketed: Boolean = false
    }

    data class Guide(
        val contact: PoolVector,
        val objectBall: PoolVector?,
        val objectEnd: PoolVector?,
    )

    val balls: List<Ball>
    /**
     * Level 1 gives a goal of 3 pocketed balls and a limit of 8 shots.
     */
    val goal = level + 2
    val shotLimit = goal * 2 + 2
    var shots = 0
        private set
    var potted = 0
        private set
    var phase: PoolPhase = PoolPhase.Ready
        private set
    var aim: PoolVector = PoolVector(1f, 0f)
        private set
    /**
     * Time already passed to advance but not yet used by a whole Step; it carries over between
     * calls.
     */
    private var backlog = 0f

    init {
        // Cue ball on the head spot, object balls racked in a diamond towards the foot of the table.
        balls = buildList {
            add(Ball(0, headSpot))
            // Columns sit RackStep times 0.8660254 apart from x 408, centred on y 143; the third
            // column (4, 9, 5) lands near x 444.03 at y 163.8, 143 and 122.2.
            listOf(listOf(1), listOf(2, 3), listOf(4, 9, 5), listOf(6, 7), listOf(8)).forEachIndexed { columnIndex, column ->
                column.forEachIndexed { row, number ->
                    add(
                        Ball(
                            number,
                            PoolVector(
                                columnIndex * RackStep * 0.8660254f + 408f,
                                ((column.size - 1) / 2f - row) * RackStep + 143f,
                            ),
                        ),
                    )
                }
            }
        }
    }

    /**
     * The cue is always the first ball, because init adds number 0 before the rack.
     */
    val cue get() = balls.first()

    fun aimToward(point: PoolVector) {
        if (phase != PoolPhase.Ready) return
        val next = point - cue.position
        // Points within 10 units of the cue keep the previous aim, so a near-zero vector is never
        // normalised.
        if (next.lengthSquared() > 10f * 10f) aim = next.normalized()
    }

    fun shoot(power: Float): Boolean {
        if (phase != PoolPhase.Ready) return false
        // The clamped power maps to a speed from 24 to 1060 times the aim's length.
        cue.velocity = aim * (24f + 1_036f * power.coerceIn(0f, 1f))
        shots++
        phase = PoolPhase.Rolling
        return true
    }

    fun advance(seconds: Float, onPocket: (PoolPocketEvent) -> Unit) {
        if (phase != PoolPhase.Rolling) return
        // Each call adds at most 0.05 s, so one call runs at most 12 steps; 0.03 s runs 7 steps
        // and keeps about 0.00083 s.
        backlog += seconds.coerceIn(0f, 0.05f)
        while (backlog >= Step && phase == PoolPhase.Rolling) {
            backlog -= Step
            simulate(onPocket)
        }
        // Leftover time is dropped once the shot ends, so it cannot leak into the next shot.
        if (phase != PoolPhase.Rolling) backlog = 0f
    }

    private fun simulate(onPocket: (PoolPocketEvent) -> Unit) {
        balls.forEach {
            if (!it.pocketed) {
                it.position += it.velocity * Step
                // Per step drag makes speed shrink by a factor of exp(-0.75) over 240 steps, one
                // simulated second.
                it.velocity *= drag
            }
        }
        sinkBalls(onPocket)
        // Pockets are checked before contacts, and clearing returns at once without zeroing the
        // other balls' velocities.
        if (potted >= goal) {
            phase = PoolPhase.Cleared
            return
        }
        for (index in balls.indices) {
            val first = balls[index]
            if (first.pocketed) continue
            // Each unordered pair of live balls is tested once per step.
            for (second in balls.drop(index + 1)) {
                if (!second.pocketed) collide(first, second)
            }
        }
        balls.forEach { if (!it.pocketed) bounce(it) }
        // The shot ends when no live ball moves faster than 9 units per second; then every
        // velocity is zeroed.
        if (balls.none { !it.pocketed && it.velocity.lengthSquared() > 9f * 9f }) {
            balls.forEach { it.velocity = PoolVector(0f, 0f) }
            if (cue.pocketed) respotCue()
            // Reaching shotLimit fails only after the balls settle, and only if the goal check
            // above has not already cleared.
            phase = if (shots >= shotLimit) PoolPhase.Failed else PoolPhase.Ready
        }
    }

    private fun sinkBalls(onPocket: (PoolPocketEvent) -> Unit) {
        balls.forEach { ball ->
            if (!ball.pocketed && Pockets.any { (it - ball.position).lengthSquared() < 19f * 19f }) {
                ball.pocketed = true
                ball.velocity = PoolVector(0f, 0f)
                // A pocketed cue ball is reported as a scratch and never counts toward potted.
                if (ball.number == 0) {
                    onPocket(PoolPocketEvent.Scratch)
                } else {
                    potted++
                    onPocket(PoolPocketEvent.ObjectBall)
                }
            }
        }
    }

    private fun collide(left: Ball, right: Ball) {
        val gap = right.position - left.position
        val gapLength = gap.lengthSquared()
        // Only overlapping pairs, with centres closer than one diameter, are handled.
        if (gapLength >= BallDiameter * BallDiameter) return
        val distance = sqrt(gapLength)
        // Coincident centres fall back to the x axis so the normal is never divided by zero.
        val normal = if (distance > 0.001f) gap * (1f / distance) else PoolVector(1f, 0f)
        // Each ball moves back by half the overlap, so they end exactly one diameter apart.
        val push = normal * ((BallDiameter - distance) / 2f)
        left.position -= push
        right.position += push
        val closing = (left.velocity - right.velocity).dot(normal)
        // Pairs already moving apart keep their velocities; only the overlap is removed.
        if (closing <= 0f) return
        // 96% of the closing speed along the normal passes from left to right, treating both balls
        // as equal in mass.
        val impulse = normal * (closing * 0.96f)
        left.velocity -= impulse
        right.velocity += impulse
    }

    private fun bounce(ball: Ball) {
        val x = ball.position.x.coerceIn(Radius, TableWidth - Radius)
        val y = ball.position.y.coerceIn(Radius, TableHeight - Radius)
        var dx = ball.velocity.x
        var dy = ball.velocity.y
        // A ball found past a cushion and still moving outward reverses with 85% of that
        // component; x 595 moving at 100 becomes x 590 moving at -85.
        if ((ball.position.x - x) * dx > 0f) dx = -dx * 0.85f
        if ((ball.position.y - y) * dy > 0f) dy = -dy * 0.85f
        ball.position = PoolVector(x, y)
        ball.velocity = PoolVector(dx, dy)
    }

    // Puts the cue ball back on the head spot, or on the first free grid point if that is blocked.
    private fun respotCue() {
        // The grid has 11 rows from y 22 to 242 and 26 columns from x 22 to 572, each 22 apart.
        val spots = sequence {
            yield(headSpot)
            for (y in 22..242 step 22) {
                for (x in 22..572 step 22) yield(PoolVector(x.toFloat(), y.toFloat()))
            }
        }
        cue.position = spots.first { candidate ->
            balls.drop(1).none {
                // A spot is taken only if no live object ball centre lies within 21 units.
                !it.pocketed && (it.position - candidate).lengthSquared() <= 21f * 21f
            }
        }
        cue.pocketed = false
    }

    fun guide(): Guide? {
        // Help is shown only for the first AssistedShots shots and only while aiming.
        if (shots >= AssistedShots || phase != PoolPhase.Ready) return null
        val start = cue.position
        var distance = cushionDistance(start, aim)
        var target: Ball? = null
        balls.drop(1).forEach { ball ->
            if (ball.pocketed) return@forEach
            val relative = ball.position - start
            val projection = relative.dot(aim)
            // This cross product is the perpendicular distance of the ball's centre from the aim
            // line; if it exceeds a diameter, part is negative and the ball is missed.
            val missing = relative.x * aim.y - relative.y * aim.x
            val part = BallDiameter * BallDiameter - missing * missing
            if (projection <= 0f || part < 0f) return@forEach
            // Travel until the cue's centre is one diameter from the ball: projection 100 and
            // offset 12 give 100 - sqrt(400 - 144) = 84.
            val hitDistance = (projection - sqrt(part)).coerceAtLeast(0f)
            if (hitDistance < distance) {
                distance = hitDistance
                target = ball
            }
        }
        val contact = start + aim * distance
        val current = target ?: return Guide(contact, null, null)
        // The object ball is drawn leaving along the line from the contact point through its
        // centre.
        val direction = (current.position - contact).normalized()
        val limit = cushionDistance(current.position, direction)
        return Guide(
            contact = contact,
            objectBall = current.position,
            objectEnd = current.position + direction * minOf(90f, limit),
        )
    }

    private fun cushionDistance(start: PoolVector, vector: PoolVector): Float {
        val maxX = if (vector.x < 0f) Radius else TableWidth - Radius
        val maxY = if (vector.y < 0f) Radius else TableHeight - Radius
        // Each term is the ray length to the wall a centre can reach on that axis; from (144, 143)
        // along (1, 0) it is 446.
        val xDistance = if (vector.x == 0f) Float.POSITIVE_INFINITY else (maxX - start.x) / vector.x
        val yDistance = if (vector.y == 0f) Float.POSITIVE_INFINITY else (maxY - start.y) / vector.y
        return minOf(xDistance, yDistance).coerceAtLeast(0f)
    }

    /**
     * Five header values come first, then five per ball, 55 floats for the ten balls.
     */
    fun snapshot(): FloatArray = buildList {
        add(level.toFloat())
        add(phase.ordinal.toFloat())
        add(shots.toFloat())
        add(aim.x)
        add(aim.y)
        balls.forEach { ball ->
            add(ball.position.x)
            add(ball.position.y)
            add(ball.velocity.x)
            add(ball.velocity.y)
            add(if (ball.pocketed) 1f else 0f)
        }
    }.toFloatArray()

    companion object {
        const val Levels = 3
        const val AssistedShots = 3
        const val TableWidth = 600f
        const val TableHeight = 286f
        const val Radius = 10f
        private const val BallDiameter = 20f
        private const val RackStep = 20.8f
        private const val Step = 1f / 240f
        private val drag = exp(-0.75f * Step).toFloat()
        private val headSpot = PoolVector(144f, 143f)
        // Six pockets sit at the corners and at the middle of each long side; the middle ones lie
        // 3 units beyond the edge.
        val Pockets = listOf(0f, 300f, TableWidth).flatMap { x ->
            val inset = if (x == 300f) 3f else 0f
            listOf(PoolVector(x, -inset), PoolVector(x, TableHeight + inset))
        }

        fun power(seconds: Float): Float {
            // A triangle wave with a 2.2 s period: 0 at 0 s, 1 at 1.1 s, and 0.5 at both 0.55 s
            // and 1.65 s.
            val progress = (seconds.coerceAtLeast(0f) % 2.2f) / 1.1f
            return 1f - abs(1f - progress)
        }

        fun restore(values: FloatArray): CampusPoolGame {
            val game = CampusPoolGame(values[0].toInt())
            // The phase is stored by ordinal, so reordering PoolPhase changes what a saved array
            // restores to.
            game.phase = PoolPhase.entries[values[1].toInt()]
            game.shots = values[2].toInt()
            game.aim = PoolVector(values[3], values[4])
            game.balls.forEachIndexed { index, ball ->
                val offset = 5 + index * 5
                ball.position = PoolVector(values[offset], values[offset + 1])
                ball.velocity = PoolVector(values[offset + 2], values[offset + 3])
                ball.pocketed = values[offset + 4] == 1f
            }
            // potted is rebuilt from the pocketed object balls, and backlog starts again at zero.
            game.potted = game.balls.count { it.number != 0 && it.pocketed }
            return game
        }
    }
}
