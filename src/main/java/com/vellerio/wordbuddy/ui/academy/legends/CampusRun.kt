/*
 * Tracks one player's run across a campus board as an immutable value and chooses the questions
 * each tile asks. beginRound loads a round's question ids, settle records each answer into lives,
 * score and per-subject tallies, and advanceQuestion then moves to the next question, ends the
 * round or ends the game. revive resumes a run that reached GameOver. The saver turns a run into a
 * JSON string and rebuilds it against the current catalog. The catalog extensions work out board
 * movement and draw questions with a freshness-weighted shuffle, and the string helpers map kind
 * codes to display labels.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.os.SystemClock
import androidx.compose.runtime.saveable.Saver
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.data.academy.strings
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile
import kotlin.math.ln
import kotlin.math.pow
import kotlin.random.Random

/**
 * Every transition returns a copy. sharedDeadline is an elapsedRealtime instant, with 0 meaning no
 * shared timer, and examResumeMs holds the milliseconds that were left on that timer while the run
 * sits at GameOver.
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
     * Null when the list is empty or the index has run past its end.
     */
    val questionId: String? get() = questionIds.getOrNull(questionIndex)
    /**
     * Null until the current question is settled, because settle appends exactly one result per
     * answer.
     */
    val feedback: Boolean? get() = roundResults.getOrNull(questionIndex)
    /**
     * Needs a result for every question and all of them true, so an empty or unfinished round
     * gives false.
     */
    val passedGraduationExam: Boolean get() = questionIds.isNotEmpty() && roundResults.size == questionIds.size && roundResults.all { it }

    /**
     * Resets only the round fields and keeps lives, score and tallies. The fresh roundId
     * distinguishes this round from any earlier one that used the same questions.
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

    /**
     * Does not move questionIndex, so advanceQuestion has to follow. A wrong answer costs one
     * life, floored at 0. A right one adds at least 1000 points: points 500 adds 1000, while 2500
     * adds 2500.
     */
    fun settle(question: AcademyQuestion, isCorrect: Boolean, timedOut: Boolean): CampusRun {
        val subject = question.subject.ifBlank { "其他" }
        val previous = subjectTallies[subject] ?: CampusTally(0, 0)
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

    /**
     * Lives are checked first. GameOver stores what is left on the timer so revive can rebuild it:
     * a deadline 10 seconds away gives examResumeMs 10000, and a deadline already passed gives 0.
     */
    fun advanceQuestion(): CampusRun = when {
        lives == 0 -> copy(
            phase = CampusPhase.GameOver,
            examResumeMs = if (sharedDeadline == 0L) 0L else (sharedDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L),
        )
        // Continues when no timeout has been recorded and the round is on its last question, has
        // no deadline, or the deadline has not passed. On the last question this reaches Round
        // even after the deadline, without setting examTimedOut.
        !examTimedOut &&
            (
                questionIndex + 1 >= questionIds.size ||
                    sharedDeadline == 0L || SystemClock.elapsedRealtime() < sharedDeadline
                ) ->
            if (questionIndex + 1 < questionIds.size) copy(questionIndex = questionIndex + 1) else copy(phase = CampusPhase.Round)
        else -> copy(phase = CampusPhase.Round, examTimedOut = true)
    }

    /**
     * Returns the run unchanged unless it is at GameOver with zero lives.
     */
    fun revive(restartGraduationExam: Boolean = false): CampusRun {
        if (phase != CampusPhase.GameOver || lives != 0) return this
        // Replays the same question ids from the first one with a new roundId and no deadline.
        if (restartGraduationExam) {
            return copy(
                lives = CampusReviveLives,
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
        // The stored remainder is re-anchored on the current clock, because elapsedRealtime kept
        // running while the run was paused. advanceQuestion then moves past the question that was
        // already settled, and with CampusReviveLives restored it cannot land on GameOver again.
        val resumedDeadline = if (sharedDeadline == 0L) 0L else examResumeMs + SystemClock.elapsedRealtime()
        return copy(lives = CampusReviveLives, phase = CampusPhase.Quiz, sharedDeadline = resumedDeadline, examResumeMs = 0L)
            .advanceQuestion()
    }

    companion object {
        /**
         * The tile id is saved alongside column so that restore can find the tile again if columns
         * shift. Each subject tally is stored as an [asked, correct] pair.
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
                    // Any parse or lookup failure inside runCatching makes restore return null
                    // instead of throwing.
                    val value = JSONObject(raw)
                    val savedTileId = value.optString("tile")
                    val savedTileColumn = catalog.columns.indexOfFirst { column -> column.tiles.any { tile -> tile.id == savedTileId } }
                    // If the saved tile is not found, the saved column is clamped into the
                    // catalog's range. When the catalog has no columns, coerceIn throws and
                    // restore gives null.
                    val loadedColumn = if (savedTileColumn >= 0) savedTileColumn else value.optInt("column").coerceIn(catalog.columns.indices)
                    // A phase name that is not in CampusPhase throws here, so the whole restore
                    // yields null.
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
                            // Round and GameOver keep their phase even when some of their ids are
                            // missing from the catalog.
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

/**
 * Lives a new run starts with.
 */
const val CampusInitialLives = 3
/**
 * Lives granted by revive.
 */
const val CampusReviveLives = 2
/**
 * Stage names in school order.
 */
val campusStages = listOf("小学", "初中", "高中", "大学")
/**
 * A tile with lane 0 spans every lane. Otherwise the lane must match, and the first tile in the
 * column that qualifies wins.
 */
fun AcademyCampusCatalog.tile(column: Int, lane: Int) =
    columns.getOrNull(column)?.tiles?.firstOrNull { it.lane == 0 || it.lane == lane }
/**
 * The search includes from itself. It returns null when no later column holds an exam or
 * graduation tile.
 */
fun AcademyCampusCatalog.nextStop(from: Int) =
    (from..columns.lastIndex).firstOrNull { columns[it].tiles.any { tile -> tile.kind.isExam() || tile.kind == "graduation" } }
/**
 * Movement stops at the next stop column, inclusive, so a roll cannot jump past an exam. For
 * example, from 2 with the stop at 6 and number 3, the candidates are 3 to 6, only columns with a
 * tile for the lane are kept, and the first three of those are returned.
 */
fun AcademyCampusCatalog.steps(from: Int, lane: Int, number: Int): List<Int> {
    val start = from + 1
    val end = nextStop(start) ?: columns.lastIndex
    return (start..end).filter { tile(it, lane) != null }.take(number)
}
/**
 * Explicit lists take priority in this order: mixedQuestionIds, then the rule's questionIds, then
 * assignments. The first non-empty one is used, and ids missing from the catalog are dropped.
 */
fun AcademyCampusCatalog.drawQuestions(run: CampusRun, tile: AcademyCampusTile): List<AcademyQuestion> {
    val stage = columns[run.column].stage
    val rule = rules[tile.id]
    val kind = rule?.optString("kind").orEmpty()
    val mixedIds = rule?.optJSONArray("mixedQuestionIds").strings()
    val questionIds = listOf(mixedIds, rule?.optJSONArray("questionIds").strings(), assignments[tile.id].orEmpty())
        .firstOrNull(List<String>::isNotEmpty)
    val source = if (questionIds != null) {
        val questionById = questions.associateBy { it.id }
        questionIds.mapNotNull(questionById::get).let {
            // A format filter applies to explicit lists only when they are not mixed and the rule
            // names a kind other than default.
            if (mixedIds.isEmpty() && kind.isNotBlank() && kind != "default") it.filter { item -> item.matchesCampusFormat(kind) } else it
        }
    } else {
        val subject = tile.kind.getCampusSubject()
        val stageItems = questions.filter { it.stage == stage }
        val subjectItems = stageItems.filter { subject == null || it.subject == subject }
        val baseKind = defaultCampusFormat(tile.kind, stage)
        // The first matching case decides the pool. Only the final exam ignores stage and draws
        // every graduation question.
        when {
            tile.kind == "finalExam" -> questions.filter { it.type == "graduation" }
            kind.isNotBlank() && kind != "default" -> stageItems.filter { it.matchesCampusFormat(kind) }
            tile.kind.isExam() || tile.kind == "studyAbroad" -> stageItems.filter { it.matchesCampusFormat("choice") }
            baseKind != null -> stageItems.filter { it.matchesCampusFormat(baseKind) }
            subjectItems.any { it.type == "heuristic" } -> subjectItems.filter { it.type == "heuristic" }
            subject == null && stageItems.any { it.type == "pictureGuess" } -> stageItems.filter { it.type == "pictureGuess" }
            else -> subjectItems.filter { it.matchesCampusFormat("choice") }
        }
    }
    val now = System.currentTimeMillis()
    // A positive questionCount in the rule wins. Otherwise exams ask 2 questions and other tiles
    // ask 1.
    val requested = rule?.optInt("questionCount")?.takeIf { it > 0 } ?: if (tile.kind.isExam()) 2 else 1
    // Weighted random order: newer questions weigh up to 4x, halving the extra weight every week.
    val available = source.map { item ->
        val createdAt = item.createdAt ?: 0L
        // With the week given in milliseconds, a question created now weighs 4, one a week old
        // weighs 2.5, one two weeks old weighs 1.75, and one without createdAt weighs 1.
        val weight = if (createdAt > 0L) 1 + 3 * 0.5.pow((now - createdAt).coerceAtLeast(0L) / 604800000.0) else 1.0
        // Each key is an exponential draw divided by the weight. Heavier items tend to get smaller
        // keys, so sorting ascending gives a weighted random order without repeats.
        item to (-ln(1 - Random.nextDouble()) / weight)
    }.sortedBy(Pair<AcademyQuestion, Double>::second).map(Pair<AcademyQuestion, Double>::first).distinctBy {
        when (it.type) {
            "choice", "trueFalse" -> it.prompt.filterNot(Char::isWhitespace)
            "pictureGuess", "drawGuess" -> it.picture.orEmpty()
            "heuristic" -> it.body.optJSONArray("keywords").strings().sorted().joinToString("|")
            else -> it.id
        }
    }.take(requested)
    // Returns all requested questions or none at all, never a partial set.
    return available.takeIf { it.size >= requested }.orEmpty()
}

/**
 * choice and trueFalse are interchangeable. drawGuess also accepts pictureGuess, but a request for
 * pictureGuess does not accept drawGuess.
 */
private fun AcademyQuestion.matchesCampusFormat(requested: String) = when (requested) {
    "choice", "trueFalse" -> type == "choice" || type == "trueFalse"
    "drawGuess" -> type == "drawGuess" || type == "pictureGuess"
    else -> type == requested
}

/**
 * Gives the default format for tile kinds that have one. Question tiles use drawGuess only at the
 * first stage in campusStages.
 */
private fun defaultCampusFormat(kind: String, stage: String) = when {
    kind == "chinese" -> "spotTypo"
    kind == "geography" -> "mapTap"
    kind == "question" && stage == "小学" -> "drawGuess"
    else -> null
}
/**
 * Chooses how the UI presents a question. Mixed lists keep each question's own type, a drawGuess
 * rule forces drawGuess, and pictureGuess items are shown as drawGuess where that is the tile's
 * default format.
 */
fun AcademyCampusCatalog.displayKind(tile: AcademyCampusTile, stage: String, question: AcademyQuestion): String {
    val rule = rules[tile.id]
    return when {
        rule?.optJSONArray("mixedQuestionIds").strings().isNotEmpty() -> question.type
        rule?.optString("kind") == "drawGuess" -> "drawGuess"
        rule?.optJSONArray("questionIds").strings().isNotEmpty() || !assignments[tile.id].isNullOrEmpty() -> question.type
        question.type == "pictureGuess" && defaultCampusFormat(tile.kind, stage) == "drawGuess" -> "drawGuess"
        else -> question.type
    }
}
/**
 * Any kind prefixed with promotion counts as an exam, as does finalExam.
 */
fun String.isExam() = startsWith("promotion") || this == "finalExam"
/**
 * Maps each promotion kind to one of the later campusStages entries and returns null for any other
 * kind.
 */
fun String.getPromotionStage() = when (this) {
    "promotionJunior" -> "初中"
    "promotionSenior" -> "高中"
    "promotionUniversity" -> "大学"
    else -> null
}
/**
 * Several tile kinds share a single subject. Kinds that are not subjects return null, which
 * drawQuestions treats as no subject filter.
 */
fun String.getCampusSubject() = when (this) {
    "question", "extraBlue", "extra" -> "常识"; "physics" -> "物理"; "math" -> "数学"; "chinese" -> "语文"; "english" -> "英语"
    "chemistry" -> "化学"; "biology" -> "生物学"; "history" -> "历史"; "geography" -> "地理"; "moralLaw" -> "道德与法治"
    "sports" -> "体育"; "health" -> "品德"; "science" -> "自然"; "informationTech" -> "信息科技"; "generalTech" -> "通用技术"
    "politics" -> "思想政治"; "music" -> "音乐"; "art" -> "美术"; "labor" -> "劳动"; "physiology" -> "生理"
    "practice" -> "综合实践活动"; else -> null
}
/**
 * An empty result from the explicit table falls through to the promotion stage label, then to the
 * subject label, and last to a generic label.
 */
fun String.getCampusLabel() = when (this) {
    "start" -> "起点"; "graduation" -> "毕业"; "lucky" -> "幸运"; "pick" -> "二选一"; "trouble" -> "麻烦"
    "recess" -> "课间时间"; "geniusBlue", "genius" -> "天才"; "extraBlue", "extra" -> "课外"; "fork" -> "分歧点"
    "finalExam" -> "毕业考"; "studyAbroad" -> "国外留学"; else -> ""
}.ifBlank {
    getPromotionStage()?.let { "${it}升学" } ?: getCampusSubject().orEmpty().ifBlank { "校园挑战" }
}
/**
 * Unknown types give an empty label.
 */
fun String.getQuestionTypeLabel() = when (this) {
    "choice" -> "选择题"; "heuristic" -> "提示题"; "findObjects" -> "找物"; "binSort" -> "分类箱"; "spotTypo" -> "找错字"
    "reelStop" -> "转轮停字"; "sortOrder" -> "排顺序"; "graduation" -> "毕业考"; "trueFalse" -> "判断题"; "mapTap" -> "点地图"
    "pictureGuess" -> "看图猜"; "glyphTap" -> "字牌点序"; "pairLink" -> "两头连线"; "catchFly" -> "接住答案"; "drawGuess" -> "画图猜"
    else -> ""
}
/**
 * answerIndices is used when present, and otherwise the single answerIndex. Out-of-range indices
 * are dropped, and the result is the set of choice texts.
 */
fun AcademyQuestion.correctChoices() =
    (answerIndices.ifEmpty { listOf(answerIndex) }).mapNotNull(choices::getOrNull).toSet()
