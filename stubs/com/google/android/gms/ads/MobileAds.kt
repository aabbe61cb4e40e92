/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), an ad network that is not rebuilt here:
 * initialize reports back at once on the main thread. See rewarded/RewardedAd.kt for the ad itself.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(emptyMap()) }
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(adapterStatus: Map<String, String>)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(amount: Int)
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() = Unit
    open fun onAdFailedToShowFullScreenContent(error: AdError) = Unit
}
