package com.vellerio.wordbuddy.ui

/** A full-screen page drawn over the tabs; each feature declares its own kinds beside its screen. */
sealed class Overlay {
    data object None : Overlay()
}
