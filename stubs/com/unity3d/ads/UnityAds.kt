/*
 * Stand-in for the Unity Ads SDK, an ad network that is not rebuilt here: initialize and load
 * succeed on the main thread, show puts the placement on screen, and close plays the user leaving
 * it, completed or skipped.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {
    enum class UnityAdsInitializationError { INTERNAL_ERROR }
    enum class UnityAdsLoadError { NO_FILL }
    enum class UnityAdsShowError { NOT_READY }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private val main = Handler(Looper.getMainLooper())
    private var initialized = false
    private var showing: Pair<String, IUnityAdsShowListener>? = null

    @JvmStatic
    fun isInitialized() = initialized

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener) {
        main.post {
            initialized = true
            listener.onInitializationComplete()
        }
    }

    @JvmStatic
    fun load(placementId: String, listener: IUnityAdsLoadListener) {
        main.post { listener.onUnityAdsAdLoaded(placementId) }
    }

    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        showing = placementId to listener
        listener.onUnityAdsShowStart(placementId)
    }

    /** The user leaves the ad on screen, if any, having watched it through or not. */
    @JvmStatic
    fun close(watched: Boolean) {
        val (placementId, listener) = showing ?: return
        showing = null
        listener.onUnityAdsShowComplete(
            placementId,
            if (watched) UnityAdsShowCompletionState.COMPLETED else UnityAdsShowCompletionState.SKIPPED,
        )
    }
}

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowClick(placementId: String)
    fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
}
