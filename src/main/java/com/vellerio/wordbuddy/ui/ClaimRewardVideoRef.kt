/*
 * Wraps a VocabViewModel as a function value that forwards reward-video claims to its
 * `claimRewardVideo`.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.ads.RewardVideoController
import com.vellerio.wordbuddy.data.RewardVideoClaim
import kotlin.Result

/** Named bridge for `claimRewardVideo`. */
class ClaimRewardVideoRef(private val viewModel: VocabViewModel) :
    (RewardVideoController.Watch?, Boolean, (Result<RewardVideoClaim>) -> Unit) -> Unit {
    /**
     * A null watch is passed through unchanged, and the outcome arrives only via the callback.
     */
    override fun invoke(
        watch: RewardVideoController.Watch?,
        useRealVideo: Boolean,
        callback: (Result<RewardVideoClaim>) -> Unit,
    ) = viewModel.claimRewardVideo(watch, useRealVideo, callback)
}
