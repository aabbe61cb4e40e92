/*
 * Stand-in for AdPopcorn SSP's rewarded video: loadAd serves a video at once, showAd opens it as
 * showing, onPause and onResume stop and restart its playback, and close plays the user leaving it.
 */
package com.igaworks.ssp.part.video

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.igaworks.ssp.part.video.listener.IRewardVideoAdEventCallbackListener

class AdPopcornSSPRewardVideoAd(private val activity: Activity) {
    private var placementId: String? = null
    private var listener: IRewardVideoAdEventCallbackListener? = null

    /** Whether the video is playing: true once shown, false while paused. */
    var playing = false
        private set

    fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    fun setNetworkScheduleTimeout(seconds: Int) = Unit

    fun setRewardVideoAdEventCallbackListener(listener: IRewardVideoAdEventCallbackListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.OnRewardVideoAdLoaded() }
    }

    fun showAd() {
        showing = this
        playing = true
        listener?.OnRewardVideoAdOpened()
    }

    fun onPause() {
        playing = false
    }

    fun onResume() {
        playing = showing === this
    }

    fun destroy() {
        if (showing === this) showing = null
        listener = null
    }

    /** The user leaves the video, having watched it through or not. */
    fun close(watched: Boolean) {
        showing = null
        playing = false
        listener?.OnRewardVideoPlayCompleted(0, watched)
        listener?.OnRewardVideoAdClosed()
    }

    companion object {
        /** The video on screen, if any. */
        @JvmStatic
        var showing: AdPopcornSSPRewardVideoAd? = null
            private set
    }
}
