/*
 * Immutable 3D float vector supplying the add, scale, dot and cross operations that Rotation
 * combines.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import kotlin.math.sqrt

internal data class Vector(val x: Float, val y: Float, val z: Float) {
    operator fun plus(rhs: Vector) = Vector(x + rhs.x, y + rhs.y, z + rhs.z)

    operator fun times(scale: Float) = Vector(x * scale, y * scale, z * scale)

    fun dot(rhs: Vector) = x * rhs.x + y * rhs.y + z * rhs.z

    /**
     * Right-handed cross product: (1,0,0) × (0,1,0) gives (0,0,1).
     */
    fun cross(rhs: Vector) = Vector(
        y * rhs.z - z * rhs.y,
        z * rhs.x - x * rhs.z,
        x * rhs.y - y * rhs.x,
    )

    /**
     * A zero vector yields NaN components.
     */
    fun normalized(): Vector {
        val length = sqrt(dot(this))
        return this * (1f / length)
    }
}
