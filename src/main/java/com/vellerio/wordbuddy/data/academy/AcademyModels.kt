/*
 * Null-tolerant JSON readers for the academy parsers.
 */
package com.vellerio.wordbuddy.data.academy

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null for a missing key, JSON null or any non-string value.
 */
fun JSONObject.stringOrNull(key: String): String? =
    opt(key) as? String

/**
 * A null array gives an empty list; elements of other types are dropped, here and in strings.
 */
fun JSONArray?.objects(): List<JSONObject> =
    this?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() } ?: emptyList()

fun JSONArray?.strings(): List<String> =
    this?.let { array -> List(array.length()) { array.opt(it) as? String }.filterNotNull() } ?: emptyList()

// Maps alternative school stage names onto the canonical ones.
internal fun normalizedStage(stage: String): String =
    when (stage) {
        "中学", "国中" -> "初中"
        "国小" -> "小学"
        "大专" -> "大学"
        else -> stage
    }
