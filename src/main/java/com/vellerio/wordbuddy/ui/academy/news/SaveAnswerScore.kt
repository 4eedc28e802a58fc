package com.vellerio.wordbuddy.ui.academy.news

import android.content.Context
import android.widget.Toast
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.CampusScores
import java.io.IOException

private suspend fun SaveAnswerScore(
    scores: CampusScores,
    run: String,
    question: AcademyQuestion,
    choice: Int?,
    context: Context,
) {
    try {
        // A null choice saves null; a non-null index must lie within question.choices.
        scores.answer(run, question, choice?.let { listOf(question.choices[it]) })
    } catch (e: IOException) {
        Toast.makeText(context, "这道新闻题的成绩暂时无法保存", Toast.LENGTH_SHORT).show()
    }
}
