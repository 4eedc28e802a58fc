package com.vellerio.wordbuddy.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * The academy's campus catalog (GET /academy/v1/content): a small board of two school stages, which
 * questions each tile asks, and the campus questions themselves, one or more of every type the
 * campus paper shows. Pictures are `asset-` keys the images route answers with a plain colour.
 */
object AcademyCampusContent {
    private fun question(id: String, type: String, stage: String, subject: String, prompt: String, choices: List<String>, answer: Int) =
        JSONObject().put("id", id).put("chapter", "campus").put("type", type).put("stage", stage).put("subject", subject)
            .put("prompt", prompt).put("choices", JSONArray(choices)).put("answerIndex", answer)
            .put("points", 300).put("revision", 1).put("timeLimit", 20)

    /**
     * Unlike a real picture, the key holds no image: 58 zeros and the six-digit colour make the 64
     * hex digits the images route requires, and that route paints the whole picture in the last
     * six.
     */
    private fun picture(colour: String) = "asset-" + "0".repeat(58) + colour

    private val questions = listOf(
        question("q-choice", "choice", "小学", "数学", "7 × 8 等于多少？", listOf("54", "56", "64"), 1),
        question("q-truefalse", "trueFalse", "小学", "常识", "太阳从西边升起。", listOf("对", "错"), 1),
        question("q-heuristic", "heuristic", "小学", "常识", "", listOf("香蕉", "苹果", "西瓜", "葡萄"), 0)
            .put("keywords", JSONArray(listOf("黄色", "弯弯的", "水果"))),
        question("q-picture", "pictureGuess", "小学", "美术", "图上是什么颜色？", listOf("红色", "蓝色", "绿色", "黄色"), 0)
            .put("picture", picture("ff0000")),
        question("q-sort", "sortOrder", "小学", "语文", "把字排成一句话", listOf("我爱学校", "学校爱我"), 0)
            .put("pieces", JSONArray(listOf("我", "爱", "学", "校"))),
        question("q-map", "mapTap", "小学", "地理", "北京在哪里？", listOf("北京", "上海", "广东", "四川"), 0)
            .put("interaction", JSONObject().put("map", "china")),
        question("q-find", "findObjects", "小学", "常识", "找出图中的两只小鸟", listOf("找到了", "没找到"), 0)
            .put("picture", picture("33aa33"))
            .put("interaction", JSONObject().put("regions", JSONArray("[[0.05,0.05,0.4,0.4],[0.55,0.55,0.4,0.4]]"))),
        question("q-common", "choice", "小学", "常识", "一年有几个季节？", listOf("四个", "三个"), 0),
        question("q-exam-1", "choice", "小学", "数学", "10 减 4 等于几？", listOf("6", "5"), 0),
        question("q-exam-2", "choice", "小学", "语文", "“大”的反义词是？", listOf("多", "小"), 1),
        question("q-english", "choice", "大学", "英语", "library 的意思是？", listOf("实验室", "图书馆", "操场", "食堂"), 1),
        question("q-history", "choice", "大学", "历史", "秦始皇统一了哪个国家？", listOf("中国", "日本", "印度", "埃及"), 0),
        question("grad-1", "graduation", "大学", "物理", "光在真空中传播得比声音快。", listOf("对", "错"), 0),
        question("grad-2", "graduation", "大学", "化学", "水由氢和氧组成。", listOf("对", "错"), 0),
    )

    /** Stage → columns of (tile id, kind) in board order; a column of two tiles is a fork's two lanes. */
    private val board = listOf(
        "小学" to listOf(listOf("s-start" to "start"), listOf("s-math" to "math"), listOf("s-recess" to "recess"),
            listOf("s-question" to "question"), listOf("s-exam" to "promotionUniversity")),
        "大学" to listOf(listOf("u-start" to "start"), listOf("u-fork" to "fork"),
            listOf("u-english" to "english", "u-history" to "history"), listOf("u-abroad" to "studyAbroad"),
            listOf("u-final" to "finalExam")),
    )

    private val assignments = mapOf(
        "s-question" to listOf("q-common"), "u-english" to listOf("q-english"), "u-history" to listOf("q-history"),
    )

    /** The math tile mixes every type; the exams ask their own two questions each. */
    private val rules = mapOf(
        "s-math" to JSONObject().put("mixedQuestionIds", JSONArray(listOf("q-choice", "q-truefalse", "q-heuristic", "q-picture", "q-sort", "q-map", "q-find")))
            .put("questionCount", 7),
        "s-exam" to JSONObject().put("questionIds", JSONArray(listOf("q-exam-1", "q-exam-2"))).put("questionCount", 2),
        "u-final" to JSONObject().put("questionIds", JSONArray(listOf("grad-1", "grad-2"))).put("questionCount", 2),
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
        .put("campus_tile_rules", JSONObject(rules))
        .put("rules", JSONObject().put("initial_lives", 2))
        .put("questions", JSONArray(questions))

    fun question(id: String): JSONObject? = questions.firstOrNull { it.getString("id") == id }
}
