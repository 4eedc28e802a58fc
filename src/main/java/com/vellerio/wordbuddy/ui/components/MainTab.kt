package com.vellerio.wordbuddy.ui.components

/** The main screen's bottom tabs, in their order on the bar. */
enum class MainTab(val label: String) {
    Home("查词"),
    Words("生词本"),
    Shorts("短视频"),
    Profile("我的"),
}
