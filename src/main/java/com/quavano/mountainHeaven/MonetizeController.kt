/*
 * Runs one rewarded video ad at a time through AdMob, AdPopcorn or Unity Ads and reports a single
 * result string to the caller's callback. show validates the request, records the callback, takes
 * a new serial number and starts the chosen provider's init, load and show chain; each SDK
 * callback comes back to the main looper and checks current before going on. A single deadline
 * runnable, re-armed at each stage, turns a stalled stage into "timeout". finish and settle end
 * the attempt: they clear the callback, bump serial, cancel the deadline and release the ad, so
 * late callbacks from that attempt are ignored.
 */
package com.quavano.mountainHeaven

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.igaworks.ssp.AdPopcornSSP
import com.igaworks.ssp.SSPErrorCode
import com.igaworks.ssp.SdkInitListener
import com.igaworks.ssp.part.video.AdPopcornSSPRewardVideoAd
import com.igaworks.ssp.part.video.listener.IRewardVideoAdEventCallbackListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

class MonetizeController {
    /**
     * Every read and write of the fields below happens in runnables posted to this main-looper
     * handler, so SDK callbacks from other threads never touch state directly.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while an attempt is in flight; show answers "busy" while it is set, and
     * settle nulls it before invoking it so it fires once.
     */
    private var callback: ((String) -> Unit)? = null
    /**
     * Attempt id; show pre-increments it and settle increments it again, so callbacks holding an
     * older value fail the checks in current and finish.
     */
    private var serial = 0
    private var disposed = false
    /**
     * The one pending timeout runnable; arm replaces it and settle removes it.
     */
    private var deadline: Runnable? = null
    /**
     * Held so onPause, onResume and settle can reach the live AdPopcorn ad.
     */
    private var adPopcorn: AdPopcornSSPRewardVideoAd? = null

    // The AdMob ad currently being shown, cleared when the attempt settles.
    private var adMob: RewardedAd? = null

    /**
     * Early rejections call done directly without touching state, so a "busy" reply leaves the
     * attempt already in flight untouched.
     */
    fun show(activity: Activity?, provider: String, userId: String, done: (String) -> Unit) {
        main.post {
            if (disposed || activity == null || activity.isFinishing || activity.isDestroyed) {
                done("cancelled")
                return@post
            }
            if (!activity.resources.getBoolean(R.bool.video_ads_enabled)) {
                done("disabled")
                return@post
            }
            if (callback != null) {
                done("busy")
                return@post
            }
            // Accepts "mv_" followed by exactly 64 lowercase hex characters; uppercase hex or any
            // other length gives "failed".
            if (!userId.matches(Regex("mv_[a-f0-9]{64}"))) {
                done("failed")
                return@post
            }
            callback = done
            // With serial at 4 this attempt becomes 5; after settle bumps serial to 6, any
            // finish(5, ...) that arrives late is dropped.
            val current = ++serial
            // Baseline deadline for init and load; AdMob replaces it straight away, while
            // AdPopcorn and Unity keep it until their ad loads.
            arm(current, PROVIDER_TIMEOUT_MS)
            try {
                when (provider) {
                    PROVIDER_ADMOB -> {
                        val testMode = activity.resources.getBoolean(R.bool.monetize_admob_test)
                        val adUnitId = if (testMode) {
                            ADMOB_TEST_REWARDED
                        } else {
                            activity.getString(R.string.monetize_admob_ad_unit_id)
                        }
                        // Requires "ca-app-pub-", 16 digits, a slash and 10 digits; outside test
                        // mode it also rejects any id containing the digits that
                        // ADMOB_TEST_REWARDED carries.
                        val valid = adUnitId.matches(Regex("ca-app-pub-[0-9]{16}/[0-9]{10}")) && (testMode || !adUnitId.contains("3940256099942544"))
                        if (!valid) {
                            finish(current, "unconfigured")
                            return@post
                        }
                        arm(current, ADMOB_INIT_TIMEOUT_MS)

                        // Any exception from initialize is caught on this worker thread; finish
                        // can be called from here because it only posts to main.
                        Thread {
                            try {
                                // MobileAds is initialized off the main thread.
                                MobileAds.initialize(activity.applicationContext) {
                                    // Back on main before loading; loadAdMob rechecks current,
                                    // since the attempt may have ended during initialization.
                                    main.post { loadAdMob(activity, adUnitId, current, testMode) }
                                }
                            } catch (error: Exception) {
                                finish(current, "failed")
                            }
                        }.start()
                    }
                    PROVIDER_ADPOPCORN -> {
                        val appKey = activity.getString(R.string.monetize_adpopcorn_app_key)
                        val placementId = activity.getString(R.string.monetize_adpopcorn_placement_id)
                        if (appKey.isBlank() || placementId.isBlank()) {
                            finish(current, "failed")
                            return@post
                        }
                        AdPopcornSSP.setLogEnable(false)
                        // An SDK that is already initialized goes straight to loading instead of
                        // calling init again.
                        if (AdPopcornSSP.isInitialized(activity.applicationContext)) {
                            loadAdPopcorn(activity, userId, current, placementId)
                        } else {
                            AdPopcornSSP.init(
                                activity.applicationContext,
                                appKey,
                                object : SdkInitListener {
                                    override fun onInitializationFinished() {
                                        main.post {
                                            if (current(current, activity)) {
                                                loadAdPopcorn(activity, userId, current, placementId)
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                    PROVIDER_UNITY -> {
                        val gameId = activity.getString(R.string.monetize_unity_game_id)
                        val placementId = activity.getString(R.string.monetize_unity_placement_id)
                        // Unity test ads follow the app's debuggable flag, not a resource.
                        val testMode = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

                        if (UnityAds.isInitialized()) {
                            loadUnity(placementId, current, activity, testMode)
                            return@post
                        }

                        UnityAds.initialize(
                            activity,
                            gameId,
                            testMode,
                            object : IUnityAdsInitializationListener {
                                override fun onInitializationComplete() {
                                    main.post {
                                        if (current(current, activity)) {
                                            loadUnity(placementId, current, activity, testMode)
                                        }
                                    }
                                }

                                override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
                                    finish(current, "failed")
                                }
                            },
                        )
                    }
                    else -> finish(current, "unconfigured")
                }
            } catch (error: Exception) {
                // Catches exceptions thrown while starting any provider branch on main; exceptions
                // in later SDK callbacks are not covered here.
                finish(current, "failed")
            }
        }
    }

    fun dispose() {
        main.post {
            disposed = true
            settle("cancelled")
        }
    }

    fun onPause() {
        main.post { adPopcorn?.onPause() }
    }

    fun onResume() {
        main.post { adPopcorn?.onResume() }
    }

    private fun current(expected: Int, activity: Activity): Boolean = !disposed && serial == expected && callback != null && !activity.isFinishing && !activity.isDestroyed

    /**
     * Chains load and then show; the Unity load and show callbacks all report through finish, and
     * the 35s deadline set in show covers the load.
     */
    private fun loadUnity(placementId: String, current: Int, activity: Activity, testMode: Boolean) {
        if (!current(current, activity)) return

        UnityAds.load(
            placementId,
            object : IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(finishedPlacementId: String) {
                    main.post {
                        // The load listener reports which placement loaded, so a different
                        // placement does not trigger a show.
                        if (!current(current, activity) || finishedPlacementId != placementId) return@post

                        // The ad has loaded; allow time for playback.
                        arm(current, UNITY_PLAYBACK_TIMEOUT_MS)

                        UnityAds.show(
                            activity,
                            placementId,
                            object : IUnityAdsShowListener {
                                override fun onUnityAdsShowComplete(finishedPlacementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                                    // Only a COMPLETED state for this placement counts; skipped or
                                    // mismatched completions report "cancelled".
                                    val result = if (finishedPlacementId == placementId && state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                                        if (testMode) "completed_test" else "completed"
                                    } else {
                                        "cancelled"
                                    }
                                    finish(current, result)
                                }

                                override fun onUnityAdsShowFailure(finishedPlacementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                                    finish(current, "failed")
                                }

                                override fun onUnityAdsShowStart(finishedPlacementId: String) = Unit

                                override fun onUnityAdsShowClick(finishedPlacementId: String) = Unit
                            },
                        )
                    }
                }

                override fun onUnityAdsFailedToLoad(finishedPlacementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                    finish(current, "failed")
                }
            },
        )
    }

    /**
     * Registers the user id with the SDK, creates a fresh ad, records it in adPopcorn for settle
     * to destroy, then loads it; the reward is decided from flags set by the listener.
     */
    private fun loadAdPopcorn(activity: Activity, userId: String, current: Int, placementId: String) {
        if (!current(current, activity)) return

        AdPopcornSSP.setUserId(activity.applicationContext, userId)

        // Per-attempt flags captured by the listener and changed only in main-thread runnables
        // after a current check.
        var rewardEligible = false
        var rewardCompleted = false
        val ad = AdPopcornSSPRewardVideoAd(activity)
        adPopcorn = ad
        ad.setPlacementId(placementId)
        ad.setNetworkScheduleTimeout(10)
        ad.setRewardVideoAdEventCallbackListener(
            object : IRewardVideoAdEventCallbackListener {
                override fun OnRewardPlusCompleted(success: Boolean, code: Int, reward: Int) = Unit

                override fun OnRewardVideoAdLoaded() {
                    main.post {
                        if (!current(current, activity)) return@post
                        arm(current, ADPOPCORN_PLAYBACK_TIMEOUT_MS)
                        ad.showAd()
                    }
                }

                override fun OnRewardVideoAdLoadFailed(error: SSPErrorCode) {
                    finish(current, "failed")
                }

                override fun OnRewardVideoAdOpenFalied() {
                    finish(current, "failed")
                }

                override fun OnRewardVideoAdOpened() {
                    main.post {
                        // A completion only counts if the ad first reported opening.
                        if (current(current, activity)) rewardEligible = true
                    }
                }

                override fun OnRewardVideoAdClicked() = Unit

                override fun OnRewardVideoPlayCompleted(networkOrdinal: Int, success: Boolean) {
                    main.post {
                        // Needs opened, a successful play report and a still-current attempt; a
                        // failed play leaves the result at "cancelled".
                        if (current(current, activity) && rewardEligible && success) rewardCompleted = true
                    }
                }

                override fun OnRewardVideoAdClosed() {
                    // The 250ms delay lets a play-completed report that is posted just after the
                    // close set rewardCompleted before the result is chosen; AdPopcorn never
                    // reports "completed_test".
                    main.postDelayed(
                        {
                            if (current(current, activity)) finish(current, if (rewardCompleted) "completed" else "cancelled")
                        },
                        ADPOPCORN_CLOSE_GRACE_MS,
                    )
                }
            },
        )
        ad.loadAd()
    }

    /**
     * The load deadline replaces the init deadline; once loaded, a dismissal reports completed or
     * cancelled according to whether the reward callback fired during the show.
     */
    private fun loadAdMob(activity: Activity, adUnitId: String, current: Int, testMode: Boolean) {
        if (!current(current, activity)) return

        arm(current, ADMOB_LOAD_TIMEOUT_MS)

        RewardedAd.load(
            activity,
            adUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Load errors are logged only in debuggable builds, with the message cut to
                    // 200 characters.
                    if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                        Log.w("MonetizeAdMob", "load code=${error.code} domain=${error.domain} message=${error.message.take(200)}")
                    }
                    finish(current, "failed")
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    main.post {
                        if (!current(current, activity)) return@post

                        // Kept referenced while it shows; settle drops it.
                        adMob = ad
                        var rewarded = false
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                finish(current, if (rewarded) {
                                    if (testMode) "completed_test" else "completed"
                                } else {
                                    "cancelled"
                                })
                            }

                            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                finish(current, "failed")
                            }
                        }
                        // Playback gets its own long deadline armed before show, so the load
                        // deadline cannot expire while the ad is on screen.
                        arm(current, ADMOB_PLAYBACK_TIMEOUT_MS)
                        ad.show(activity) {
                            // The earned-reward callback sets the flag that
                            // onAdDismissedFullScreenContent later reads.
                            if (current(current, activity)) rewarded = true
                        }
                    }
                }
            },
        )
    }

    /**
     * Cancels whatever deadline is pending and schedules a new one, so only the latest stage's
     * timeout can fire; e.g. AdMob goes 35s, then 60s for init, 70s for load, 210s for playback.
     */
    private fun arm(expected: Int, timeoutMs: Long) {
        deadline?.let(main::removeCallbacks)
        val timeout = Runnable { finish(expected, "timeout") }
        deadline = timeout
        main.postDelayed(timeout, timeoutMs)
    }

    /**
     * Safe to call from any thread because the work is posted; the serial and callback check drops
     * results for attempts that have already settled or been superseded.
     */
    private fun finish(expected: Int, result: String) {
        main.post {
            if (serial != expected || callback == null) return@post
            settle(result)
        }
    }

    /**
     * State is reset before done runs, so a thrown destroy (swallowed) or a re-entrant show from
     * done sees no attempt in flight; returns at once if nothing is pending, which makes repeated
     * dispose calls harmless.
     */
    private fun settle(result: String) {
        val done = callback ?: return
        callback = null
        serial++
        deadline?.let(main::removeCallbacks)
        deadline = null
        adMob = null
        val dyingAd = adPopcorn
        adPopcorn = null
        try {
            dyingAd?.destroy()
        } catch (error: Exception) {
        }
        done(result)
    }

    companion object {
        private const val PROVIDER_ADMOB = "admob"
        private const val PROVIDER_UNITY = "unity"
        private const val PROVIDER_ADPOPCORN = "adpopcorn"
        // Test rewarded ad unit, used when R.bool.monetize_admob_test is set.
        const val ADMOB_TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917"
        /**
         * Delay between the AdPopcorn close event and reading rewardCompleted.
         */
        private const val ADPOPCORN_CLOSE_GRACE_MS = 250L
        /**
         * Covers init and load for AdPopcorn and Unity until their ad loads and the playback
         * deadline is armed.
         */
        private const val PROVIDER_TIMEOUT_MS = 35_000L
        // Armed while the AdMob SDK initializes.
        private const val ADMOB_INIT_TIMEOUT_MS = 60_000L
        // Armed while the AdMob ad loads.
        private const val ADMOB_LOAD_TIMEOUT_MS = 70_000L
        // Armed once an ad has loaded and is being shown.
        private const val ADMOB_PLAYBACK_TIMEOUT_MS = 210_000L
        /**
         * Armed when a Unity ad has loaded, covering the whole show.
         */
        private const val UNITY_PLAYBACK_TIMEOUT_MS = 210_000L
        /**
         * Armed when an AdPopcorn ad has loaded, just before showAd.
         */
        private const val ADPOPCORN_PLAYBACK_TIMEOUT_MS = 210_000L
    }
}
