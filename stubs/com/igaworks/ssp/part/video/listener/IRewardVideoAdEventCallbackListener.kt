/* Stand-in for AdPopcorn SSP's rewarded video listener. */
package com.igaworks.ssp.part.video.listener

import com.igaworks.ssp.SSPErrorCode

@Suppress("FunctionName")
interface IRewardVideoAdEventCallbackListener {
    fun OnRewardVideoAdLoaded()
    fun OnRewardVideoAdLoadFailed(error: SSPErrorCode)
    fun OnRewardVideoAdOpened()
    fun OnRewardVideoAdOpenFalied()
    fun OnRewardVideoAdClosed()
    fun OnRewardVideoPlayCompleted(networkOrdinal: Int, success: Boolean)
    fun OnRewardVideoAdClicked()
    fun OnRewardPlusCompleted(success: Boolean, code: Int, reward: Int)
}
