package com.vellerio.wordbuddy.academy

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.stub.AcademyRoutes
import com.vellerio.wordbuddy.ui.academy.legends.AcademyCampusActivity
import com.vellerio.wordbuddy.ui.academy.legends.CampusPoolGame
import com.vellerio.wordbuddy.ui.academy.legends.PoolPhase
import com.vellerio.wordbuddy.ui.academy.legends.PoolPocketEvent
import com.vellerio.wordbuddy.ui.academy.legends.PoolVector
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The campus game through AcademyCampusActivity against the stub server's small catalog. The
 * compose clock is driven by hand (the die turns and the question clocks run), in step with the
 * system clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h390dp-land")
class CampusGameTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /** Prompt → how to answer it right. */
    private val answers: Map<String, () -> Unit> = mapOf(
        "7 × 8 等于多少？" to { press("56") },
        "太阳从西边升起。" to { press("错") },
        // A clue question shows its clues, not a prompt.
        "弯弯的" to { press("香蕉") },
        // A picture question shows its picture and choices only.
        "红色" to { press("红色") },
        "把字排成一句话" to { listOf("我", "爱", "学", "校").forEachIndexed { i, piece -> press(piece); clickDesc("第 ${i + 1} 格") } },
        // 北京 is the lower left quarter of the placeholder map.
        "北京在哪里？" to { tapAt(hasContentDescription("中国地图"), .25f, .75f) },
        "找出图中的两只小鸟" to { tapAt(hasContentDescription("找物图片"), .25f, .25f); tapAt(hasContentDescription("找物图片"), .75f, .75f) },
        "10 减 4 等于几？" to { press("6") },
        "“大”的反义词是？" to { press("小") },
        "library 的意思是？" to { press("图书馆") },
        "秦始皇统一了哪个国家？" to { press("中国") },
        "光在真空中传播得比声音快。" to { press("对") },
        "水由氢和氧组成。" to { press("对") },
    )

    private fun pass(ms: Long) = repeat((ms / 50).toInt()) {
        compose.mainClock.advanceTimeBy(50)
        ShadowSystemClock.advanceBy(Duration.ofMillis(50))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Runs both clocks until [what] holds; a slow machine gets a minute of real time as well. */
    private fun waitFor(limitMs: Long = 60_000, what: () -> Boolean) {
        var spent = 0L
        val started = System.currentTimeMillis()
        while (!what()) {
            check(spent < limitMs || System.currentTimeMillis() - started < 60_000) { "nothing came after ${spent}ms:\n" + compose.onRoot().printToString() }
            Thread.sleep(3)
            pass(100)
            spent += 100
        }
    }

    private fun waitForText(text: String) = waitFor { exists(hasText(text)) }

    private fun press(text: String) = compose.onAllNodes(hasText(text))[0].performClick()

    private fun clickDesc(text: String) = compose.onNode(hasContentDescription(text)).performClick()

    private fun tapAt(matcher: SemanticsMatcher, x: Float, y: Float) =
        compose.onNode(matcher).performTouchInput { click(Offset(width * x, height * y)) }

    /** Waits for the die and stops it on [face]. */
    private fun roll(face: Int) {
        waitFor { exists(hasContentDescription("骰子", substring = true)) }
        while (!exists(hasContentDescription("骰子 $face 点"))) compose.mainClock.advanceTimeBy(30)
        clickDesc("骰子 $face 点")
    }

    /** The cue over a question that is not yet up: its number, or 最后一题. */
    private fun cue() = exists(hasText("问题", substring = true)) || exists(hasText("最后一题"))

    /** Answers the next question right, or lets its clock run out, once its picture is in; returns its prompt. */
    private fun answer(right: Boolean = true): String {
        var prompt = ""
        waitFor { answers.keys.firstOrNull { exists(hasText(it, substring = true)) }?.also { prompt = it } != null && !cue() && !exists(hasText("正在加载图片")) }
        pass(500)
        if (right) answers.getValue(prompt)() else pass(21_000)
        waitFor { !exists(hasText(prompt, substring = true)) }
        return prompt
    }

    @Before
    fun freshSingletons() = resetAcademySingletons()

    private fun launch(): ActivityScenario<AcademyCampusActivity> {
        compose.mainClock.autoAdvance = false
        val intent = Intent(ApplicationProvider.getApplicationContext(), AcademyCampusActivity::class.java)
            .putExtra(AcademyCampusActivity.OpeningScore, 1200)
            .putExtra(AcademyCampusActivity.NewsCorrect, 2)
            .putExtra(AcademyCampusActivity.NewsTotal, 3)
        return ActivityScenario.launch(intent)
    }

    @Test
    fun aRunGoesFromTheBoardThroughRoundsAReviveAndAPromotionToGraduation() {
        val session = server.signIn()
        launch().use { scenario ->
            // The chapter map opens the board; one step lands on the math tile, whose round mixes every type.
            waitForText("校园传奇")
            roll(1)
            waitForText("数学")
            // Two clocks run out: both lives are gone, and a reward video brings two back.
            answer(right = false)
            answer(right = false)
            waitForText("生命值用完了")
            press("看视频复活")
            val asked = mutableSetOf<String>()
            repeat(5) { asked += answer() }
            waitForText("本轮成绩")
            waitFor { exists(hasContentDescription("棋子，第 2 格")) }
            // The run survives recreation: same square, same score.
            val score = "得分 " + "%,d".format(1200 + asked.size * 1000)
            assertTrue(exists(hasText(score)))
            scenario.recreate()
            waitFor { exists(hasContentDescription("棋子，第 2 格")) && exists(hasText(score)) }

            // Three steps stop at the promotion exam however far the die would go.
            roll(6)
            waitForText("大学升学")
            answer()
            answer()
            waitForText("本轮成绩")
            waitForText("2.  生命值 + 1")
            press("2.  生命值 + 1")
            // The report card: its table, then the grade; a tap turns each page.
            waitFor { exists(hasText("合计")) }
            pass(3_000)
            press("小学 通知表")
            pass(1_500)
            press("小学 通知表")
            waitForText("升学考试合格")
            waitForText("前往大学")
            press("前往大学")

            // The new school: its map, the fork, the upper lane's English tile, study abroad, then the final
            // exam. The gift's life and the exam's points are on the board.
            roll(1)
            assertTrue(exists(hasText("3")) && exists(hasText("得分 " + "%,d".format(1200 + (asked.size + 2) * 1000))))
            waitForText("1 上部课程")
            waitFor { exists(hasText("请选择课程。")) }
            press("1 上部课程")
            roll(1)
            waitForText("英语")
            // Once the question is up, a pause and a return bring no cue back over it.
            waitFor { exists(hasText("library 的意思是？", substring = true)) && !cue() }
            pass(500)
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            pass(100)
            assertFalse(cue())
            answer()
            waitForText("本轮成绩")
            roll(1)
            waitForText("到国外的学校答一轮题吧。")
            press("出发")
            answer()
            waitForText("本轮成绩")
            roll(1)
            waitForText("必须全部答对才能毕业")
            answer()
            answer()
            waitForText("毕业考  2 / 2")
        }
        // The answers, the promotion and the graduation reach the app's server.
        waitFor { AcademyRoutes.campusEventsOf(session.userId).map { it.getString("kind") }.containsAll(listOf("answer", "promotion", "graduation")) }
        assertEquals(1, AcademyRoutes.campusEventsOf(session.userId).count { it.getString("kind") == "promotion" })
    }

    @Test
    fun theRankingListsTheBestFirstWithThePlayersOwnPlace() {
        // Another player with many right answers, then this player with one.
        fun score(token: String, right: Int) = WordBuddyApi().request("POST", "/campus-scores", token, JSONObject().put("events", JSONArray(List(right) {
            JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "answer").put("run", "r").put("question", "q-choice").put("answer", JSONArray(listOf("56")))
        })))
        val best = synchronized(server.server.state) { server.server.state.run { issueToken(createUser("学霸")) } }
        score(best, 60)
        score(server.signIn("小明").token, 1)
        launch().use {
            waitForText("校园传奇")
            press("☰ 菜单")
            waitForText("历史记录")
            press("历史记录")
            waitFor { exists(hasText("我的排名：第", substring = true)) && exists(hasText("小明")) }
            val top = compose.onAllNodes(hasText("学霸"))[0].fetchSemanticsNode().boundsInRoot.top
            val mine = compose.onAllNodes(hasText("小明"))[0].fetchSemanticsNode().boundsInRoot.top
            assertTrue(top < mine)
            assertTrue(exists(hasText("我的排名：第", substring = true) and hasText("· 300 分", substring = true)))
            press("关闭")
            waitFor { !exists(hasText("我的排名：第", substring = true)) }
        }
    }

    @Test
    fun theRecessPoolOnTheBoardTakesAShotAndCountsIt() {
        server.signIn()
        launch().use {
            waitForText("校园传奇")
            roll(2)
            waitForText("课间时间 · 台球　第 1 / 3 关")
            val limit = CampusPoolGame(0).shotLimit
            waitForText("进球 0/2 · 剩 $limit 杆 · 辅助 3 杆")
            compose.onNode(SemanticsMatcher("击球") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "击球" })
                .performSemanticsAction(SemanticsActions.OnClick)
            waitFor { !exists(hasText("等球停稳")) && exists(hasText("剩 ${limit - 1} 杆 · 辅助 2 杆", substring = true)) }
        }
    }
}
