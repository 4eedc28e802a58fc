/*
 * Immutable 2D float vector for the pool physics; each operator returns a new instance, and dot
 * with itself gives squared length.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import kotlin.math.sqrt

data class PoolVector(val x: Float, val y: Float) {
    operator fun plus(other: PoolVector): PoolVector = PoolVector(x + other.x, y + other.y)

    operator fun minus(other: PoolVector): PoolVector = PoolVector(x - other.x, y - other.y)

    operator fun times(scale: Float): PoolVector = PoolVector(x * scale, y * scale)

    fun dot(other: PoolVector): Float = x * other.x + y * other.y

    fun lengthSquared(): Float = dot(this)

    /**
     * A zero-length vector divides by zero here and yields NaN components.
     */
    fun normalized(): PoolVector = times(1f / sqrt(lengthSquared()))
}
