/*
 * Holds three grade tiers, each pairing a display label with its advice line.
 */
package com.vellerio.wordbuddy.ui.academy.legends

/** 成績の区分と、それぞれの講評。 */
internal enum class CampusGrade(val label: String, val advice: String) {
        Excellent("优等生", "做的非常好啊"),
        Progressing("进步生", "答得不错，继续加油"),
        Practicing("练习生", "再练一练，下次会更好"),
}
