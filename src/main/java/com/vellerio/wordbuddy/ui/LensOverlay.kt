package com.vellerio.wordbuddy.ui

/** The smart lens over the tabs, opened from the home header's "智能镜头" action. */
data object Lens : Overlay()
