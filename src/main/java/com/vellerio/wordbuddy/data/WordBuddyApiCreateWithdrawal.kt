/*
 * Submits a withdrawal with channel and account, plus an optional real name and an amount in fen,
 * and maps the reply to the new withdrawal, the point total and check-in data.
 */
package com.vellerio.wordbuddy.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WordBuddyApi.createWithdrawal(
  channel: String,
  account: String,
  realName: String?,
  amountFen: Int?,
  token: String
): WithdrawResult =
  withContext(Dispatchers.IO) {
    val body = JSONObject().put("channel", channel).put("account", account)
    // Blank names are omitted, as are null, zero or negative amounts.
    if (!realName.isNullOrBlank()) {
      body.put("realName", realName)
    }
    if (amountFen != null && amountFen > 0) {
      body.put("amountFen", amountFen)
    }
    val json =
      request(
        method = "POST",
        path = "/me/withdrawals",
        token = token,
        body = body
      )
    WithdrawResult(
      message = json.optString("message").ifBlank { "提现成功" },
      item = parseWithdrawal(json.getJSONObject("item")),
      totalPoints = json.optInt("totalPoints"),
      checkIn = parseCheckIn(json.optJSONObject("checkIn"))
    )
  }
