/*
 * Pairs a part of speech with a meaning, flagging entries the user added.
 */
package com.vellerio.wordbuddy.data

data class Definition(
    val pos: String,
    val meaning: String,
    val isUserAdded: Boolean = false   // true = 用户手动添加
) {
    /** 展示用: 词性 + 含义 */
    val label: String
        get() = if (pos.isBlank()) meaning else "$pos $meaning"
}
