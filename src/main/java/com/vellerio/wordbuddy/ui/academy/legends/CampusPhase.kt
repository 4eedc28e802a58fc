/*
 * Declares sixteen phase names for the campus screens, covering the board, quiz rounds, promotion
 * steps, graduation and game over.
 */
package com.vellerio.wordbuddy.ui.academy.legends

enum class CampusPhase {
        Board,
        Landing,
        Abroad,
        RecessPool,
        SubjectIntro,
        Goal,
        Quiz,
        Round,
        Promotion,
        PromotionReport,
        PromotionCelebrate,
        AdmissionNotice,
        PromotionWalk,
        GraduationBrief,
        Graduation,
        GameOver,
}
