/*
 * Builds the campus board catalog from a server JSON payload and checks it along the way. Board
 * columns and campus-chapter questions are parsed first, and both must be non-empty.
 * Tile-to-question assignments, per-tile rules and the starting life count are then read
 * leniently, with defaults.
 */
package com.vellerio.wordbuddy.data.academy

import org.json.JSONObject

data class AcademyCampusCatalog(
  val columns: List<AcademyCampusColumn>,
  val assignments: Map<String, List<String>>,
  val rules: Map<String, JSONObject>,
  val questions: List<AcademyQuestion>,
  val initialLives: Int,
) {
  companion object {
    fun from(payload: JSONObject): AcademyCampusCatalog {
      // Each stage becomes one column. A missing or mistyped tile field makes getString, getInt or
      // getDouble throw JSONException.
      val columns = payload.optJSONArray("campus_board").objects().map { stage ->
        val tiles = stage.optJSONArray("tiles").objects().map { tile ->
          AcademyCampusTile(
            tile.getString("id"),
            tile.getString("kind"),
            tile.getInt("lane"),
            tile.getDouble("rise"),
          )
        }
        val lanes = tiles.map { it.lane }
        // A column holds either one tile in lane 0..2 or two tiles in lanes 1 and 2.
        if (tiles.isEmpty() || tiles.size > 2 ||
          lanes.toSet().size != lanes.size || tiles.any { it.lane !in 0..2 } ||
          tiles.any { it.id.isBlank() || it.kind.isBlank() || !it.rise.isFinite() } ||
          (tiles.size == 2 && lanes.toSet() != setOf(1, 2))
        ) {
          throw AcademyException("校园棋盘数据无效")
        }
        AcademyCampusColumn(normalizedStage(stage.getString("stage")), tiles)
      }
      val questions = payload.optJSONArray("questions").objects()
        .mapNotNull { item ->
          item.takeIf { it.optString("chapter") == "campus" }?.let {
            AcademyQuestion.from(it, "campus")
          }
        }
      if (columns.isEmpty() || questions.isEmpty()) throw AcademyException("校园题库格式无效")
      val rawAssignments = payload.optJSONObject("campus_tile_questions") ?: JSONObject()
      val assignments = rawAssignments.keys().asSequence().associateWith { key ->
        rawAssignments.optJSONArray(key).strings()
      }
      val rawRules = payload.optJSONObject("campus_tile_rules") ?: JSONObject()
      // Entries whose value is not a JSON object are dropped.
      val rules = rawRules.keys().asSequence()
        .mapNotNull { key -> rawRules.optJSONObject(key)?.let { key to it } }.toMap()
      // Falls back to 5 when the rules object or the field is missing or the value is not
      // positive, so 0 becomes 5.
      val initialLives = payload.optJSONObject("rules")?.optInt("initial_lives", 5)
        ?.takeIf { it > 0 } ?: 5
      return AcademyCampusCatalog(columns, assignments, rules, questions, initialLives)
    }
  }
}
