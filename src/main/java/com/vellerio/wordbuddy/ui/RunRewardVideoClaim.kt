/*
 * Claims reward coins for a watched video, retrying once per second while the error message says
 * the server has not yet received the reward confirmation. On success it updates the model's offer
 * and points, on failure it refreshes the offer, and then it passes the result to onResult.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.RewardVideoClaim
import com.vellerio.wordbuddy.data.claimRewardVideo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** 看完激励视频后向服务器领取搭币；服务器尚未收到奖励确认时每秒重试一次 */
suspend fun runRewardVideoClaim(
    confirmed: Boolean,
    watch: RewardVideoController.Watch?,
    onResult: (Result<RewardVideoClaim>) -> Unit,
    model: VocabViewModel,
    token: String,
) {
    // A confirmed watch gets 8 attempts with up to 7 one-second waits; otherwise 6 attempts with
    // up to 5 waits.
    val maxAttempts = if (confirmed) 8 else 6
    var result = Result.failure<RewardVideoClaim>(IllegalStateException("搭币发放失败"))
    for (attempt in 0 until maxAttempts) {
        val isFinalAttempt = attempt == maxAttempts - 1
        // 已确认时按已看完上报，否则以激励回调的校验结果为准
        val verifiedByReward = if (confirmed) true else watch?.verified == true
        result = try {
            Result.success(model.api.claimRewardVideo(token, model.rewardWatchReport(
                watch,
                verifiedByReward,
                isFinalAttempt,
            )))
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation stops the claim instead of being kept as a failure, in
            // which case onResult never runs.
            throw cancelled
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
        // Only this message is retried; a success or any other error ends the loop at once.
        val isRetryable = result.exceptionOrNull()?.message?.contains("还没有收到这次视频的奖励确认") == true
        if (!isRetryable) break
        if (!isFinalAttempt) {
            delay(1_000)
            continue
        }
        // 最后一次仍未收到确认且未校验通过时，提示需看完广告
        if (!verifiedByReward) {
            // For example, when confirmed is false and watch is null, the sixth unconfirmed reply
            // becomes this error.
            result = Result.failure(IllegalStateException("需看完广告才能领搭币"))
        }
    }
    result.onSuccess { claim ->
        model._rewardVideo.value = claim.offer
        model.applyCheckInPoints(claim.offer.totalPoints)
    }
    // Unless the claim is cancelled, onResult runs exactly once, after the model state is updated
    // or refreshed.
    if (result.isFailure) model.refreshRewardVideo()
    onResult(result)
}
