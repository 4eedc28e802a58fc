/*
 * Quaternion rotation built on Vector: times composes rotations, apply rotates a point, and
 * fromIdentity blends from no rotation.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import kotlin.math.sqrt

internal data class Rotation(val vector: Vector, val w: Float) {
    /**
     * The product applies rhs first, then this.
     */
    operator fun times(rhs: Rotation) = Rotation(
        vector = rhs.vector * w + vector * rhs.w + vector.cross(rhs.vector),
        w = w * rhs.w - vector.dot(rhs.vector),
    )

    /**
     * Negating the vector part gives the inverse only for unit rotations.
     */
    fun inverse() = Rotation(vector = vector * -1f, w = w)

    fun apply(point: Vector): Vector {
        val doubledCross = vector.cross(point) * 2f
        return point + doubledCross * w + vector.cross(doubledCross)
    }

    fun normalized(): Rotation {
        val length = sqrt(vector.dot(vector) + w * w)
        return Rotation(vector = vector * (1f / length), w = w / length)
    }

    // Blends from the identity rotation toward this one by weight, along the shorter arc.
    fun fromIdentity(weight: Float): Rotation {
        // q and -q rotate alike, so flipping to w >= 0 keeps the shorter arc; weight 0 gives the
        // identity.
        val sign = if (w >= 0f) 1f else -1f
        return Rotation(
            vector = vector * (sign * weight),
            w = 1f - weight + w * sign * weight,
        ).normalized()
    }
}
