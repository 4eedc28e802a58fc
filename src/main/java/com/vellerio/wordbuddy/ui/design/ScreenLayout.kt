/*
 * Gives the shared top bar height and the gap below it, both as Dp values from sdp.
 */
package com.vellerio.wordbuddy.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * 页面顶栏高度及其下方内容间距的统一尺寸。
 */
object ScreenLayout {
    @Composable
    fun topBarHeight(): Dp = sdp(44)

    /** 顶栏下方到内容的额外间距 */
    @Composable
    fun contentTopGap(): Dp = sdp(8)
}
