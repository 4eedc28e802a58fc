/*
 * Turns the server's JSON into the app's data classes for words, homophone tips, reward-video
 * offers, gifts, gift orders, withdrawals and short clips, and turns definitions back into the
 * server's JSON. Reading follows the org.json opt style, so a missing field gives 0, false or an
 * empty string instead of throwing. Two private helpers decide what counts as absent: optText
 * treats a missing key, a JSON null and blank text alike, and strings() drops blank array items.
 */
package com.vellerio.wordbuddy.data

import com.vellerio.wordbuddy.ui.shorts.ShortClip
import org.json.JSONArray
import org.json.JSONObject

/** Parsers of the server's JSON shared by several WordBuddyApi calls. */

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }

/**
 * Checking isNull as well as has keeps a JSON null from coming back as text. For example,
 * {"ipaUk": null}, {"ipaUk": " "} and an object with no ipaUk key all give null.
 */
private fun JSONObject.optText(name: String): String? = optString(name).takeIf { has(name) && !isNull(name) && it.isNotBlank() }

/** Definitions as the server stores them: `[{pos, meaning, user}]`. */
internal fun encodeDefinitions(definitions: List<Definition>): List<JSONObject> =
    definitions.map { JSONObject().put("pos", it.pos).put("meaning", it.meaning).put("user", it.isUserAdded) }

/** The user's own notes: every row counts as user-added; rows without a meaning are dropped. */
internal fun decodeNoteDefinitions(arr: JSONArray?): List<Definition> =
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
        arr.optJSONObject(i)?.let { Definition(it.optString("pos"), it.optString("meaning"), isUserAdded = true) }
            ?.takeIf { it.meaning.isNotBlank() }
    }

/**
 * Unlike decodeNoteDefinitions, this keeps each row's own "user" flag, which is false when absent.
 * Entries that are not objects are skipped, as are rows whose meaning is blank, so three rows with
 * one blank meaning give two definitions.
 */
private fun decodeDefinitions(arr: JSONArray?): List<Definition> =
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
        arr.optJSONObject(i)?.let { Definition(it.optString("pos"), it.optString("meaning"), it.optBoolean("user")) }
            ?.takeIf { it.meaning.isNotBlank() }
    }

/**
 * Never throws on missing fields: an absent id gives 0 and absent text gives "". imageBlob is
 * never filled from JSON, so only hasImage says whether the word has a picture.
 */
internal fun parseWord(o: JSONObject): VocabEntry {
    // The array is read once, so the null check and the loop use the same value; entries that are
    // not objects are dropped.
    val examples = o.optJSONArray("examples")
    return VocabEntry(
        id = o.optLong("id"),
        notebookId = o.optLong("notebookId"),
        text = o.optString("text"),
        isPhrase = o.optBoolean("isPhrase"),
        ipaUk = o.optText("ipaUk"),
        ipaUs = o.optText("ipaUs"),
        sortOrder = o.optInt("sortOrder"),
        meaning = o.optString("meaning"),
        definitions = decodeDefinitions(o.optJSONArray("definitions")),
        examples = if (examples == null) emptyList() else (0 until examples.length()).mapNotNull { i ->
            examples.optJSONObject(i)?.let { ExampleSentence(it.optString("english"), it.optString("chinese")) }
        },
        nearWords = o.optJSONArray("nearWords").strings(),
        synonyms = o.optJSONArray("synonyms").strings(),
        antonyms = o.optJSONArray("antonyms").strings(),
        hasImage = o.optBoolean("hasImage"),
        addedAtMillis = o.optLong("addedAtMillis"),
    )
}

/**
 * Used for the item a submit or like call returns; a missing or blank authorName falls back to the
 * generic user label.
 */
internal fun parseHomophone(o: JSONObject): WordHomophone = WordHomophone(
    id = o.optLong("id"),
    word = o.optString("word"),
    content = o.optString("content"),
    authorName = o.optString("authorName").ifBlank { "用户" },
    likeCount = o.optInt("likeCount"),
    likedByMe = o.optBoolean("likedByMe"),
)

/** Missing fields take the offer's defaults. */
internal fun parseRewardVideo(o: JSONObject?): RewardVideoOffer {
    // This default offer supplies each field's fallback, so a field the server leaves out keeps
    // its own default rather than becoming 0.
    val d = RewardVideoOffer()
    // When there is no rewardVideo object at all, the defaults come back unchanged.
    if (o == null) return d
    return RewardVideoOffer(
        pointsPerWatch = o.optInt("pointsPerWatch", d.pointsPerWatch),
        dailyLimit = o.optInt("dailyLimit", d.dailyLimit),
        usedToday = o.optInt("usedToday", d.usedToday),
        remaining = o.optInt("remaining", d.remaining),
        totalPoints = o.optInt("totalPoints", d.totalPoints),
        cooldownSec = o.optInt("cooldownSec", d.cooldownSec),
        cooldownRemainingSec = o.optInt("cooldownRemainingSec", d.cooldownRemainingSec),
    )
}

/**
 * imageUrl is null when it is missing, null or blank; stock is 0 when absent.
 */
internal fun parseGift(o: JSONObject): GiftItem = GiftItem(
    id = o.optLong("id"),
    name = o.optString("name"),
    pointsCost = o.optInt("pointsCost"),
    imageUrl = o.optText("imageUrl"),
    stock = o.optInt("stock"),
    category = o.optString("category"),
)

internal fun parseGiftOrder(o: JSONObject): GiftOrder = GiftOrder(
    id = o.optLong("id"),
    giftId = o.optLong("giftId"),
    giftName = o.optString("giftName"),
    pointsCost = o.optInt("pointsCost"),
    status = o.optString("status"),
    createdAt = o.optText("createdAt"),
)

/**
 * An item whose JSON has no wechatConfirm object gets a null confirm.
 */
internal fun parseWithdrawal(o: JSONObject): WithdrawalItem {
    val confirm = o.optJSONObject("wechatConfirm")
    return WithdrawalItem(
        id = o.optLong("id"),
        channel = o.optString("channel"),
        account = o.optString("account"),
        amountFen = o.optInt("amountFen"),
        points = o.optInt("points"),
        status = o.optString("status"),
        statusLabel = o.optString("statusLabel"),
        createdAt = o.optText("createdAt"),
        wechatConfirm = confirm?.let {
            // Inside a present wechatConfirm object, a missing field becomes an empty string, not
            // null.
            WeChatTransferConfirm(it.optString("mchId"), it.optString("appId"), it.optString("packageInfo"))
        },
    )
}

/**
 * The clip id is read as a string, so numeric and text ids both work; dailyPhraseEventId is null
 * when missing, null or blank.
 */
internal fun parseShortClip(o: JSONObject): ShortClip = ShortClip(
    id = o.optString("id"),
    title = o.optString("title"),
    coverUrl = o.optString("coverUrl"),
    videoUrl = o.optString("videoUrl"),
    durationMs = o.optLong("durationMs"),
    favorite = o.optBoolean("favorite"),
    dailyPhraseEventId = o.optText("dailyPhraseEventId"),
)
