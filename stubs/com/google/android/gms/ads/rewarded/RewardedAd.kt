/*
 * Stand-in for AdMob's rewarded ad: load serves an ad for the unit at once; show puts it on screen
 * as showing, and close plays the user leaving it, with the reward when the video was watched.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var reward: OnUserEarnedRewardListener? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        reward = listener
        showing = this
    }

    /** The user leaves the ad, having watched it through or not. */
    fun close(watched: Boolean) {
        showing = null
        if (watched) reward?.onUserEarnedReward(1)
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** The ad on screen, if any. */
        @JvmStatic
        var showing: RewardedAd? = null
            private set

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) = Unit
    open fun onAdFailedToLoad(error: LoadAdError) = Unit
}
