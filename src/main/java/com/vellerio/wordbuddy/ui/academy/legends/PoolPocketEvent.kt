/*
 * Tells whether a pocketed ball was an object ball or a scratch.
 */
package com.vellerio.wordbuddy.ui.academy.legends

enum class PoolPocketEvent { ObjectBall, Scratch }
