/*
 * Runs one offerwall session at a time and reports how it ended through a single callback on the
 * main thread. open checks the activity, user id and hash resource, then stores the host and
 * callback, advances a generation counter, listens to activity lifecycle events and arms a
 * 20-second deadline. The lifecycle callbacks notice the vendor's offerwall activity being
 * created, which cancels the deadline, and the host resuming afterwards, which ends the session.
 * Every exit goes through finish, which reports once and resets the shared state.
 */
package com.quavano.mountainHeaven

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.igaworks.adpopcorn.Adpopcorn
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener

/** Presents AdPOPcorn on its required Activity and converts its vendor
 * listener into one main-thread completion. */
class AdPopcornController : Application.ActivityLifecycleCallbacks {
    /**
     * All state below is read and written only on the main looper: open and dispose post their
     * work here, and lifecycle callbacks arrive here as well.
     */
    private val main = Handler(Looper.getMainLooper())
    private var host: Activity? = null
    private var completion: ((String?) -> Unit)? = null
    private var generation = 0
    private var opened = false

    fun open(activity: Activity?, userId: String, done: (String?) -> Unit) {
        main.post {
            // A second open while a session is pending is rejected, so the first session's
            // callback is never replaced.
            if (completion != null) return@post done("ADPOPCORN_BUSY")
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return@post done("ADPOPCORN_NO_ACTIVITY")
            }
            // The id must be "ap_" followed by exactly 64 lowercase hex characters; uppercase hex
            // fails.
            if (!Regex("ap_[a-f0-9]{64}").matches(userId)) {
                return@post done("ADPOPCORN_NO_ACCOUNT")
            }
            val hash = activity.getString(R.string.adpopcorn_hash_key)
            if (!Regex("[a-fA-F0-9]{16,64}").matches(hash)) {
                return@post done("ADPOPCORN_NOT_CONFIGURED")
            }
            host = activity
            completion = done
            // Each vendor listener keeps its own generation, so a close event from an earlier
            // session is dropped once finish has advanced the counter.
            val expected = ++generation
            opened = false
            // Registration happens before openOfferwall so the offerwall activity's
            // onActivityCreated is not missed.
            activity.application.registerActivityLifecycleCallbacks(this)
            main.postDelayed(deadline, 20_000)
            try {
                Adpopcorn.setUserId(activity, userId)
                Adpopcorn.setEventListener(activity, object : IAdPOPcornEventListener {
                    // Campaign completion and privacy consent don't end the
                    // session; only closing the page or declining privacy does.
                    override fun OnCompletedCampaign() = Unit
                    override fun OnAgreePrivacy() = Unit
                    // A decline or a page close reports success (null), but only for the session
                    // that installed this listener.
                    override fun OnDisagreePrivacy() { main.post { if (generation == expected) finish(null) } }
                    override fun OnClosedOfferWallPage() { main.post { if (generation == expected) finish(null) } }
                })
                Adpopcorn.openOfferwall(activity)
            } catch (_: Exception) {
                // A setup failure still goes through finish, which unregisters the callbacks and
                // clears the deadline.
                finish("ADPOPCORN_OPEN_FAILED")
            } catch (_: LinkageError) {
                finish("ADPOPCORN_UNSUPPORTED")
            }
        }
    }

    fun dispose() { main.post { finish("ADPOPCORN_CANCELLED") } }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {
        // The vendor activity is recognised only by its exact class name string.
        if (activity.javaClass.name == "com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity") {
            opened = true
            main.removeCallbacks(deadline)
        }
    }
    override fun onActivityResumed(activity: Activity) {
        // After the offerwall has opened, the host coming back to the front ends the session 500
        // ms later, unless the host pauses again within that window.
        if (activity === host && opened) main.postDelayed(returned, 500)
    }
    override fun onActivityPaused(activity: Activity) {
        if (activity === host) main.removeCallbacks(returned)
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (activity === host) finish("ADPOPCORN_CANCELLED")
    }
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit

    private val returned = Runnable { finish(null) }

    private val deadline = Runnable { finish("ADPOPCORN_TIMEOUT") }

    private fun finish(error: String?) {
        // Without a pending callback nothing happens, so a timeout followed by a close event
        // reports only once.
        val done = completion ?: return
        completion = null
        generation++
        main.removeCallbacks(deadline)
        main.removeCallbacks(returned)
        host?.let { activity ->
            activity.application.unregisterActivityLifecycleCallbacks(this)
            try { Adpopcorn.setEventListener(activity, null) } catch (_: Exception) {}
        }
        host = null
        opened = false
        // The callback runs after all state is reset, so it may start a new open.
        done(error)
    }
}
