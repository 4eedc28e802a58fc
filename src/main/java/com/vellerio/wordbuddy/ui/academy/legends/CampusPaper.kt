package com.vellerio.wordbuddy.ui.academy.legends

// --- 6 つの問題形式 --------------------------------------------------------

/** 問題の種類から決まる、6 つの問題形式。 */
enum class CampusPaper {
        Blue,
        Clues,
        Picture,
        Exam,
        Touch,
        Objects,
        ;

        companion object {
                /**
                 * Unknown or empty kinds fall back to Touch, so this never throws, and matching is
                 * exact and case-sensitive.
                 */
                fun forKind(kind: String): CampusPaper =
                        when (kind) {
                                "choice", "trueFalse" -> Blue
                                "heuristic" -> Clues
                                "pictureGuess", "drawGuess" -> Picture
                                "graduation" -> Exam
                                "findObjects" -> Objects
                                else -> Touch
                        }
        }
}
