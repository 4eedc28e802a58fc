/*
 * Checks the campus game's rules against the catalog the stub content provides: how a hop walks
 * columns and lanes, how each stage's board is laid out, how lives, revives and grades work, how
 * the promotion gift is applied, how a run survives saving and restoring, and how the pool
 * mini-game is won or lost. Each test reads the same catalog, and its first three questions serve
 * as one round.
 */
package com.vellerio.wordbuddy.academy

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.CampusScores
import com.vellerio.wordbuddy.stub.AcademyCampusContent
import com.vellerio.wordbuddy.ui.academy.legends.BoardGeometry
import com.vellerio.wordbuddy.ui.academy.legends.CampusGrade
import com.vellerio.wordbuddy.ui.academy.legends.CampusPhase
import com.vellerio.wordbuddy.ui.academy.legends.CampusPoolGame
import com.vellerio.wordbuddy.ui.academy.legends.CampusPromotionGift
import com.vellerio.wordbuddy.ui.academy.legends.CampusReviveLives
import com.vellerio.wordbuddy.ui.academy.legends.CampusRun
import com.vellerio.wordbuddy.ui.academy.legends.PoolPhase
import com.vellerio.wordbuddy.ui.academy.legends.campusGrade
import com.vellerio.wordbuddy.ui.academy.legends.nextStop
import com.vellerio.wordbuddy.ui.academy.legends.promote
import com.vellerio.wordbuddy.ui.academy.legends.steps
import com.vellerio.wordbuddy.ui.academy.legends.tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the campus game rests on, on the stub server's catalog. */
@RunWith(RobolectricTestRunner::class)
class CampusRulesTest {
    /**
     * Built from the stub content, not fetched, so the columns, ids and counts asserted below all
     * depend on that content.
     */
    private val catalog = AcademyCampusCatalog.from(AcademyCampusContent.catalog())
    /**
     * A round of three questions: with two lives, two wrong answers end the run before the third
     * question.
     */
    private val questions = catalog.questions.take(3)

    @Test
    fun aHopStopsAtTheNextExamColumnAndSkipsTheOtherLane() {
        // From column 1 the next stop is column 4, the exam column, so any hop from there halts at
        // 4.
        assertEquals(4, catalog.nextStop(1))
        // Six steps are asked for from column 1, but the hop still ends at the exam column,
        // visiting only 2, 3 and 4.
        assertEquals(listOf(2, 3, 4), catalog.steps(1, 0, 6))
        // A short hop ends before any stop: two steps from column 0 land on 1 and then 2.
        assertEquals(listOf(1, 2), catalog.steps(0, 0, 2))
        // Past the exam the next school starts; without a lane the fork's two-tile column is skipped.
        assertEquals(listOf(5, 6, 8, 9), catalog.steps(4, 0, 6))
        // In lane 2 the hop passes column 7, the column the lane-less hop above skipped. Like that
        // hop, it ends at 9 before its six steps are used.
        assertEquals(listOf(7, 8, 9), catalog.steps(6, 2, 6))
        // The lane-2 tile at column 7 is one of the tiles the hop above passes through.
        assertEquals("u-history", catalog.tile(7, 2)?.id)
    }

    @Test
    fun eachStageBoardLaysOutOnlyItsOwnColumns() {
        // The university's first column starts at the left margin, as the primary school's does.
        val school = BoardGeometry(390f, catalog, "小学")
        // Both boards are 390 wide; column 5 is the university's first column, the one after the
        // exam at 4.
        val university = BoardGeometry(390f, catalog, "大学")
        // The x positions must match within 0.01, so the primary school's columns take no room on
        // the university's board.
        assertEquals(school.location(0, 0).x, university.location(5, 0).x, 0.01f)
    }

    @Test
    fun livesRunOutAndARevivePicksTheRoundUp() {
        // Answers the run's current question wrongly, found by id in the full catalog, then moves
        // on; both calls return new runs, so calls nest.
        fun wrong(run: CampusRun) = run.settle(catalog.questions.first { it.id == run.questionId }, false, false).advanceQuestion()
        // The round starts with two lives and the phase is set to Quiz directly.
        val start = CampusRun(id = "r", lives = 2, score = 0).beginRound(questions, showIntro = false).copy(phase = CampusPhase.Quiz)
        // revive on a run that is not over returns the same instance, not a copy.
        assertSame(start, start.revive())
        // Two wrong answers spend both lives, 2 to 1 to 0, ending in GameOver.
        val over = wrong(wrong(start))
        assertEquals(CampusPhase.GameOver, over.phase)
        assertEquals(0, over.lives)
        // A revive gives CampusReviveLives lives and resumes at question 2, where the run stopped,
        // with a correct count of 0.
        val revived = over.revive()
        assertEquals(listOf(CampusReviveLives, 2, 0), listOf(revived.lives, revived.questionIndex, revived.correct))
        assertEquals(CampusPhase.Quiz, revived.phase)
        // Restarting the graduation exam instead goes back to question 0 and clears the round's
        // results.
        val again = over.revive(restartGraduationExam = true)
        assertEquals(listOf(0, 0), listOf(again.questionIndex, again.roundResults.size))
        // Two right answers out of three is progress; all right is excellent.
        assertEquals(CampusGrade.Progressing, campusGrade(listOf(true, false, true)))
        assertEquals(CampusGrade.Excellent, campusGrade(listOf(true, true)))
        // One right out of three grades as Practicing.
        assertEquals(CampusGrade.Practicing, campusGrade(listOf(false, false, true)))
    }

    @Test
    fun thePromotionGiftAddsPointsOrALifeOnce() {
        // Scores are stored through the Robolectric application context.
        val scores = CampusScores.get(ApplicationProvider.getApplicationContext())
        // Column 4, lane 0 is the exam tile, the stop found in the hop test.
        val exam = catalog.tile(4, 0)!!
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Each pair is a gift and the expected score and lives after promoting twice from 1,000
        // points and 2 lives: Points adds 20,000 once, Life adds one life once.
        for ((gift, expected) in listOf(CampusPromotionGift.Points to listOf(21_000, 2), CampusPromotionGift.Life to listOf(1_000, 3))) {
            val run = mutableStateOf<CampusRun?>(CampusRun(id = "r", column = 4, lives = 2, score = 1_000, phase = CampusPhase.Promotion))
            val busy = mutableStateOf(false)
            // A second promote call must change nothing, so the gift counts only once.
            repeat(2) {
                promote(exam, catalog, scope, busy, mutableStateOf(null), scores, run, gift)
                // Waits for promote to clear busy before the next call or the assertions.
                while (busy.value) Thread.sleep(5)
            }
            assertEquals(expected, listOf(run.value!!.score, run.value!!.lives))
            assertEquals(CampusPhase.PromotionReport, run.value!!.phase)
        }
    }

    @Test
    fun aRunIsRestoredFromItsSavedState() {
        // The saver is built with the catalog, against which saved question ids are checked on
        // restore.
        val saver = CampusRun.saver(catalog)
        // A scope that accepts every value, so saving is never refused.
        val scope = SaverScope { true }
        // A run mid-round, with one question settled right and the phase set to Quiz, so the saved
        // state holds more than defaults.
        val run = CampusRun(id = "r", column = 7, lane = 2, lives = 1, score = 4_200).beginRound(questions, showIntro = true)
            .let { it.settle(questions[0], true, false).copy(phase = CampusPhase.Quiz) }
        // The saved form is a string: the test edits it with replace below.
        val saved = with(saver) { scope.save(run) }!!
        // Restoring must give back a run equal to the original.
        assertEquals(run, saver.restore(saved))
        // A round whose questions left the catalog goes back to its landing; a broken state starts over.
        val stale = saved.replace(questions[1].id, "gone")
        assertEquals(CampusPhase.Landing, saver.restore(stale)?.phase)
        // An empty JSON object restores to null, not to a default run.
        assertNull(saver.restore("{}"))
    }

    @Test
    fun thePoolIsWonByPottingTheGoalWithinTheShotLimit() {
        // Level 0: two balls to pot within six shots.
        fun table(shots: Int, nearPocket: Int): CampusPoolGame {
            val game = CampusPoolGame(0)
            // snapshot gives the game as a flat float array that restore reads back; the test
            // edits it before restoring.
            val values = game.snapshot()
            // Index 2 counts shots already taken: with 5, the next shot is the sixth and last of
            // level 0's limit.
            values[2] = shots.toFloat()
            // Object balls wait one by one at the top-left pocket's mouth, or sit in the middle.
            game.balls.drop(1).forEachIndexed { i, _ ->
                val at = 5 + (i + 1) * 5
                val waiting = i < nearPocket
                // Each object ball's x sits at 5 + (i + 1) * 5, with y right after it: the first
                // object ball at indices 10 and 11, the second at 15 and 16.
                values[at] = if (waiting) 12f else 300f + i * 25f
                values[at + 1] = if (waiting) 12f else 200f
            }
            // The edits take effect only in the game built from the edited array.
            return CampusPoolGame.restore(values)
        }
        fun play(game: CampusPoolGame): CampusPoolGame {
            game.shoot(0f)
            // 200 steps of 0.05 add up to 10 units of time for the balls to come to rest; the
            // callback does nothing.
            repeat(200) { game.advance(0.05f) {} }
            return game
        }
        // Five shots taken and both balls waiting: the sixth shot pots both, reaching the goal of
        // two.
        assertEquals(PoolPhase.Cleared, play(table(shots = 5, nearPocket = 2)).phase)
        // With no shots taken, one ball potted out of two leaves the table Ready for the next
        // shot.
        val one = play(table(shots = 0, nearPocket = 1))
        assertEquals(listOf(1, PoolPhase.Ready), listOf(one.potted, one.phase))
        // One ball potted on the sixth and last shot misses the goal, so the level fails.
        assertEquals(PoolPhase.Failed, play(table(shots = 5, nearPocket = 1)).phase)
        // Level 1 raises the goal to three balls and the limit to eight shots.
        assertEquals(listOf(3, 8), CampusPoolGame(1).let { listOf(it.goal, it.shotLimit) })
    }
}
