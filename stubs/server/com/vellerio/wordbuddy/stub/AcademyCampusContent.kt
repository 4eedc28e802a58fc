package com.vellerio.wordbuddy.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * The academy's campus catalog (GET /academy/v1/content): the board of each school stage, which
 * questions each tile asks, and the campus questions themselves.
 */
object AcademyCampusContent {
    private fun choice(id: String, stage: String, subject: String, prompt: String, choices: List<String>, answer: Int) =
        JSONObject().put("id", id).put("chapter", "campus").put("type", "choice").put("stage", stage).put("subject", subject)
            .put("prompt", prompt).put("choices", JSONArray(choices)).put("answerIndex", answer)
            .put("points", 300).put("revision", 1).put("timeLimit", 20)

    private val questions = listOf(
        choice("c-math-1", "小学", "数学", "7 × 8 等于多少？", listOf("54", "56", "64", "48"), 1),
        choice("c-chinese-1", "小学", "语文", "“春眠不觉晓”的下一句是？", listOf("处处闻啼鸟", "夜来风雨声", "花落知多少", "举头望明月"), 0),
        choice("c-english-1", "小学", "英语", "“苹果”的英文是？", listOf("banana", "pear", "apple", "grape"), 2),
        choice("c-common-1", "小学", "常识", "一年有几个季节？", listOf("两个", "三个", "四个", "五个"), 2),
        choice("c-math-2", "初中", "数学", "方程 2x + 3 = 11 的解是？", listOf("x = 3", "x = 4", "x = 5", "x = 7"), 1),
        choice("c-english-2", "初中", "英语", "“library”的意思是？", listOf("实验室", "图书馆", "操场", "食堂"), 1),
        choice("c-common-2", "初中", "常识", "水在标准大气压下的沸点是？", listOf("90 ℃", "95 ℃", "100 ℃", "110 ℃"), 2),
        choice("c-exam-1", "初中", "常识", "地球绕太阳一周大约需要？", listOf("一天", "一个月", "一年", "十年"), 2),
    )

    /** Stage → (tile id, kind) in board order; a fork's two lanes follow it in one column. */
    private val board = listOf(
        "小学" to listOf(listOf("p-start" to "start"), listOf("p-math" to "math"), listOf("p-fork" to "fork"),
            listOf("p-chinese" to "chinese", "p-english" to "english"), listOf("p-question" to "question"), listOf("p-exam" to "promotionExam")),
        "初中" to listOf(listOf("m-math" to "math"), listOf("m-english" to "english"), listOf("m-question" to "question"), listOf("m-graduation" to "graduation")),
    )

    private val assignments = mapOf(
        "p-math" to listOf("c-math-1"), "p-chinese" to listOf("c-chinese-1"), "p-english" to listOf("c-english-1"),
        "p-question" to listOf("c-common-1"), "p-exam" to listOf("c-math-1", "c-common-1"),
        "m-math" to listOf("c-math-2"), "m-english" to listOf("c-english-2"), "m-question" to listOf("c-common-2"),
        "m-graduation" to listOf("c-exam-1", "c-math-2"),
    )

    fun catalog(): JSONObject = JSONObject()
        .put("campus_board", JSONArray(board.flatMap { (stage, columns) ->
            columns.mapIndexed { i, tiles ->
                JSONObject().put("stage", stage).put("tiles", JSONArray(tiles.mapIndexed { lane, (id, kind) ->
                    JSONObject().put("id", id).put("kind", kind).put("lane", if (tiles.size == 2) lane + 1 else 0).put("rise", (i % 3) * 0.1)
                }))
            }
        }))
        .put("campus_tile_questions", JSONObject(assignments.mapValues { JSONArray(it.value) }))
        .put("campus_tile_rules", JSONObject())
        .put("rules", JSONObject().put("initial_lives", 5))
        .put("questions", JSONArray(questions))

    fun question(id: String): JSONObject? = questions.firstOrNull { it.getString("id") == id }
}
