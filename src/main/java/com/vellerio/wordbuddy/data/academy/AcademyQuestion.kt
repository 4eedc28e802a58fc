/*
 * Validates one JSON question row and returns null rather than a partial object when any check
 * fails; the whole row is kept as body for fields read on demand.
 */
package com.vellerio.wordbuddy.data.academy

import org.json.JSONObject

data class AcademyQuestion(
    val id: String,
    val chapter: String,
    val stage: String,
    val subject: String,
    val type: String,
    val prompt: String,
    val choices: List<String>,
    val answerIndex: Int,
    val answerIndices: List<Int>,
    val points: Int,
    val revision: Int,
    val timeLimit: Int,
    val body: JSONObject
) {
    val picture: String? get() = body.stringOrNull("picture")
    /**
     * Fractional numbers are truncated, e.g. 1.5 gives 1; non-numbers give null.
     */
    val createdAt: Long? get() = (body.opt("createdAt") as? Number)?.toLong()

    companion object {
        fun from(row: JSONObject, chapter: String): AcademyQuestion? {
            val id = row.stringOrNull("id") ?: return null
            val type = row.stringOrNull("type") ?: return null
            val choices = row.optJSONArray("choices").strings()
            // A missing answerIndex defaults to -1, which the range check below rejects.
            val answerIndex = row.optInt("answerIndex", -1)
            // Non-numeric entries become -1 and are rejected; an absent array gives an empty list,
            // which passes.
            val answerIndices = row.optJSONArray("answerIndices")
                ?.let { array -> List(array.length()) { array.optInt(it, -1) } }
                .orEmpty()
            val points = row.optInt("points")
            val revision = row.optInt("revision")
            val timeLimit = row.optInt("timeLimit")
            // Non-string choices were already dropped, so ["a", 1, "b"] counts as two valid
            // choices.
            if (id.isBlank() || choices.size < 2 || choices.any { it.isBlank() }) return null
            if (answerIndex !in choices.indices || answerIndices.any { it !in choices.indices }) return null
            // Missing points or revision read as 0 and are rejected; timeLimit 3 and 120 pass, 121
            // fails.
            if (points <= 0 || revision <= 0 || timeLimit !in 3..120) return null
            return AcademyQuestion(
                id = id,
                chapter = chapter,
                stage = normalizedStage(row.optString("stage")),
                subject = row.optString("subject").let { if (it == "国文") "语文" else it },
                type = type,
                prompt = row.stringOrNull("prompt").orEmpty(),
                choices = choices,
                answerIndex = answerIndex,
                answerIndices = answerIndices,
                points = points,
                revision = revision,
                timeLimit = timeLimit,
                body = row
            )
        }
    }
}
