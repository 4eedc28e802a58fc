/*
 * Maps a graduation question to one of four fixed diagrams, each with a text description, through
 * the companion lookup forQuestion, which returns null when no diagram applies.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import com.vellerio.wordbuddy.data.academy.AcademyQuestion

/**
 * Each constant's description is a fixed Chinese sentence about what its diagram shows.
 */
internal enum class GraduationDiagram(val description: String) {
    Pendulum("单摆示意图，摆线与竖直方向成小角度"),
    Collision("两个同样大小的小球相向运动"),
    Circuit("由电源和一个电阻组成的闭合回路"),
    Lens("一组平行光通过凸透镜后会聚，右侧的接收屏可以沿主轴移动");

    companion object {
        /** Picks a diagram only when both the question id and key words in its prompt match. */
        fun forQuestion(question: AcademyQuestion): GraduationDiagram? {
            val prompt = question.prompt
            // The first matching branch wins, and a known id whose prompt lacks either word, such
            // as grad_019 without 绳长, falls through to null.
            return when {
                question.id == "grad_019" && prompt.contains("单摆") && prompt.contains("绳长") ->
                    Pendulum
                question.id == "grad_023" && prompt.contains("小球") && prompt.contains("相向") ->
                    Collision
                question.id == "grad_033" && prompt.contains("理想电源") && prompt.contains("电阻") ->
                    Circuit
                question.id == "grad_097" && prompt.contains("凸透镜") && prompt.contains("屏幕") ->
                    Lens
                else -> null
            }
        }
    }
}
