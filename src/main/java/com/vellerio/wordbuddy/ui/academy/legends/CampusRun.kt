package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock
import androidx.compose.runtime.saveable.Saver
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.strings
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable state of one campus run. Every transition returns a copy. sharedDeadline is an
 * elapsedRealtime instant, and 0 means the round has no timer.
 */
data class CampusRun(
    val id: String,
    val column: Int = 0,
    val lane: Int = 0,
    val lives: Int,
    val score: Int,
    val phase: CampusPhase = CampusPhase.Board,
    val die: Int = 0,
    val questionIds: List<String> = emptyList(),
    val questionIndex: Int = 0,
    val roundResults: List<Boolean> = emptyList(),
    val roundStartScore: Int = score,
    val sharedDeadline: Long = 0L,
    val examResumeMs: Long = 0L,
    val roundId: String = id,
    val examTimedOut: Boolean = false,
    val answered: Int = 0,
    val correct: Int = 0,
    val subjectTallies: Map<String, CampusTally> = emptyMap(),
) {
    /**
     * Null once questionIndex runs past the list.
     */
    val questionId: String? get() = questionIds.getOrNull(questionIndex)
    val feedback: Boolean? get() = roundResults.getOrNull(questionIndex)
    /**
     * Needs a result for every question and all of them true. An empty exam never passes.
     */
    val passedGraduationExam: Boolean get() = questionIds.isNotEmpty() && roundResults.size == questionIds.size && roundResults.all { it }

    /**
     * Each round gets a new roundId, and the timer is cleared until the round sets one.
     */
    fun beginRound(questions: List<AcademyQuestion>, showIntro: Boolean) = copy(
        phase = if (showIntro) CampusPhase.SubjectIntro else CampusPhase.Goal,
        questionIds = questions.map { it.id },
        questionIndex = 0,
        roundResults = emptyList(),
        roundStartScore = score,
        sharedDeadline = 0L,
        examResumeMs = 0L,
        roundId = UUID.randomUUID().toString(),
        examTimedOut = false,
    )

    fun settle(question: AcademyQuestion, isCorrect: Boolean, timedOut: Boolean): CampusRun {
        // Blank subjects are tallied under one fallback key.
        val subject = question.subject.ifBlank { "其他" }
        val previous = subjectTallies[subject] ?: CampusTally(0, 0)
        // Lives never drop below 0. A correct answer earns at least 1000 points, so a 400-point
        // question adds 1000.
        return copy(
            lives = if (isCorrect) lives else (lives - 1).coerceAtLeast(0),
            score = score + if (isCorrect) question.points.coerceAtLeast(1000) else 0,
            roundResults = roundResults + isCorrect,
            examTimedOut = timedOut,
            answered = answered + 1,
            correct = correct + if (isCorrect) 1 else 0,
            subjectTallies = subjectTallies + (subject to CampusTally(previous.asked + 1, previous.correct + if (isCorrect) 1 else 0)),
        )
    }

    fun advanceQuestion(): CampusRun = when {
        // Keeps the time left, so revive can restart the same clock. A deadline already past
        // stores 0.
        lives == 0 -> copy(
            phase = CampusPhase.GameOver,
            examResumeMs = if (sharedDeadline == 0L) 0L else (sharedDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L),
        )
        // Moves on only when not already timed out and the deadline is unset or still ahead. On
        // the last question an elapsed deadline is ignored, so a final answer still closes the
        // round normally.
        !examTimedOut &&
            (
                questionIndex + 1 >= questionIds.size ||
                    sharedDeadline == 0L || SystemClock.elapsedRealtime() < sharedDeadline
                ) ->
            if (questionIndex + 1 < questionIds.size) copy(questionIndex = questionIndex + 1) else copy(phase = CampusPhase.Round)
        else -> copy(phase = CampusPhase.Round, examTimedOut = true)
    }

    fun revive(restartGraduationExam: Boolean = false): CampusRun {
        // Does nothing unless the run is in GameOver with no lives left.
        if (phase != CampusPhase.GameOver || lives != 0) return this
        if (restartGraduationExam) {
            // Restarts the exam from its first question with a fresh roundId. The question list
            // and the stored score are kept.
            return copy(
                lives = 2,
                phase = CampusPhase.Quiz,
                questionIndex = 0,
                roundResults = emptyList(),
                roundStartScore = score,
                sharedDeadline = 0L,
                examResumeMs = 0L,
                roundId = UUID.randomUUID().toString(),
                examTimedOut = false,
            )
        }
        // Rebuilds the deadline from the saved remainder. For example, 30000 ms left at game over
        // gives now + 30000. advanceQuestion then moves past the question that cost the last life.
        val resumedDeadline = if (sharedDeadline == 0L) 0L else examResumeMs + SystemClock.elapsedRealtime()
        return copy(lives = 2, phase = CampusPhase.Quiz, sharedDeadline = resumedDeadline, examResumeMs = 0L)
            .advanceQuestion()
    }

    companion object {
        /**
         * Subject tallies are stored as [asked, correct] pairs keyed by subject.
         */
        fun saver(catalog: AcademyCampusCatalog): Saver<CampusRun, String> = Saver(
            save = { run ->
                JSONObject().put("id", run.id)
                    .put("tile", catalog.tile(run.column, run.lane)?.id)
                    .put("column", run.column)
                    .put("lane", run.lane)
                    .put("lives", run.lives)
                    .put("score", run.score)
                    .put("phase", run.phase.name)
                    .put("die", run.die)
                    .put("questions", JSONArray(run.questionIds))
                    .put("questionIndex", run.questionIndex)
                    .put("roundResults", JSONArray(run.roundResults))
                    .put("roundStartScore", run.roundStartScore)
                    .put("sharedDeadline", run.sharedDeadline)
                    .put("examResumeMs", run.examResumeMs)
                    .put("roundId", run.roundId)
                    .put("examTimedOut", run.examTimedOut)
                    .put("answered", run.answered)
                    .put("correct", run.correct)
                    .put(
                        "subjects",
                        JSONObject().also { fields ->
                            run.subjectTallies.forEach { (subject, tally) ->
                                fields.put(subject, JSONArray(listOf(tally.asked, tally.correct)))
                            }
                        },
                    )
                    .toString()
            },
            restore = { raw ->
                runCatching {
                    // Any missing required field, unknown phase or bad pair fails the whole
                    // restore, which then yields null.
                    val value = JSONObject(raw)
                    val savedId = value.optString("tile")
                    // A saved tile id wins over the saved column, so the position follows the tile
                    // if columns move. An empty catalog makes coerceIn throw, so the restore
                    // fails.
                    val loadedTile = catalog.columns.indexOfFirst { column -> column.tiles.any { tile -> tile.id == savedId } }
                    val loadedColumn = if (loadedTile >= 0) loadedTile else value.optInt("column").coerceIn(catalog.columns.indices)
                    val loadedPhase = CampusPhase.valueOf(value.getString("phase"))
                    val restoredQuestions = value.optJSONArray("questions").strings()
                    val availableQuestionIds = catalog.questions.map(AcademyQuestion::id).toSet()
                    CampusRun(
                        id = value.getString("id"),
                        column = loadedColumn,
                        lane = value.optInt("lane"),
                        lives = value.getInt("lives"),
                        score = value.getInt("score"),
                        // A round whose questions are no longer in the catalog falls back to the landing phase.
                        phase = when {
                            loadedPhase in listOf(CampusPhase.Quiz, CampusPhase.SubjectIntro, CampusPhase.Goal) &&
                                restoredQuestions.any { it !in availableQuestionIds } -> CampusPhase.Landing
                            else -> loadedPhase
                        },
                        die = value.optInt("die"),
                        questionIds = restoredQuestions,
                        questionIndex = value.optInt("questionIndex"),
                        roundResults = value.getJSONArray("roundResults").let { array -> List(array.length()) { array.getBoolean(it) } },
                        roundStartScore = value.optInt("roundStartScore"),
                        sharedDeadline = value.optLong("sharedDeadline"),
                        examResumeMs = value.optLong("examResumeMs"),
                        roundId = value.optString("roundId", value.getString("id")),
                        examTimedOut = value.optBoolean("examTimedOut"),
                        answered = value.optInt("answered"),
                        correct = value.optInt("correct"),
                        subjectTallies = value.optJSONObject("subjects")?.let { subjects ->
                            subjects.keys().asSequence().associateWith { subject ->
                                subjects.getJSONArray(subject).let { pair -> CampusTally(pair.getInt(0), pair.getInt(1)) }
                            }
                        }.orEmpty(),
                    )
                }.getOrNull()
            },
        )
    }
}
