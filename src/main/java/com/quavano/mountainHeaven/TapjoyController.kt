/*
 * Runs one Tapjoy offerwall session at a time and reports how it ended through a single callback on
 * the main thread. open checks the activity, user id and SDK key, then connects, requests the
 * placement's content, shows it once ready, and ends the session when the offerwall is dismissed.
 * A 30-second deadline covers everything until the content shows. cancel and dispose end a pending
 * session as TAPJOY_CANCELLED. Every exit goes through finish, which reports once and resets the
 * shared state; callbacks of an ended session see another generation and do nothing.
 */
package com.quavano.mountainHeaven

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.Tapjoy

/** Presents the Tapjoy offerwall and converts its listeners into one main-thread completion. */
object TapjoyController {
    /** All state below is read and written only on the main looper. */
    private val main = Handler(Looper.getMainLooper())
    private var host: Activity? = null
    private var user: String? = null
    private var completion: ((String?) -> Unit)? = null
    private var generation = 0

    fun open(activity: Activity?, userId: String, done: (String?) -> Unit) {
        main.post {
            if (completion != null) return@post done("TAPJOY_BUSY")
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return@post done("TAPJOY_NO_ACTIVITY")
            }
            // The id must be "tj_" followed by exactly 64 lowercase hex characters.
            if (!Regex("tj_[a-f0-9]{64}").matches(userId)) return@post done("TAPJOY_NO_ACCOUNT")
            val sdkKey = activity.getString(R.string.tapjoy_sdk_key)
            if (sdkKey.isBlank()) return@post done("TAPJOY_NOT_CONFIGURED")
            host = activity
            user = userId
            completion = done
            val expected = ++generation
            main.postDelayed(deadline, 30_000)
            try {
                Tapjoy.connect(activity.applicationContext, sdkKey, null, object : TJConnectListener {
                    override fun onConnectSuccess() {
                        main.post { if (generation == expected) request(activity, userId, expected) }
                    }
                    override fun onConnectFailure(code: Int, message: String) {
                        main.post { if (generation == expected) finish("TAPJOY_CONNECT_$code") }
                    }
                })
            } catch (_: Exception) {
                finish("TAPJOY_OPEN_FAILED")
            }
        }
    }

    private fun request(activity: Activity, userId: String, expected: Int) {
        try {
            Tapjoy.setUserID(userId)
            Tapjoy.getPlacement(activity.getString(R.string.tapjoy_placement), object : TJPlacementListener {
                override fun onRequestFailure(placement: TJPlacement, error: TJError) {
                    main.post { if (generation == expected) finish("TAPJOY_REQUEST_${error.code}") }
                }
                override fun onContentReady(placement: TJPlacement) {
                    main.post { if (generation == expected) placement.showContent() }
                }
                // Once the offerwall shows, the user may stay as long as they like.
                override fun onContentShow(placement: TJPlacement) {
                    main.post { if (generation == expected) main.removeCallbacks(deadline) }
                }
                override fun onContentDismiss(placement: TJPlacement) {
                    main.post { if (generation == expected) finish(null) }
                }
            }).requestContent()
        } catch (_: Exception) {
            finish("TAPJOY_OPEN_FAILED")
        }
    }

    /** Ends the pending session if it belongs to [userId]. */
    fun cancel(userId: String) {
        main.post { if (userId == user) finish("TAPJOY_CANCELLED") }
    }

    /** Ends the pending session if [activity] hosts it. */
    fun dispose(activity: Activity) {
        main.post { if (activity === host) finish("TAPJOY_CANCELLED") }
    }

    private val deadline = Runnable { finish("TAPJOY_TIMEOUT") }

    private fun finish(error: String?) {
        val done = completion ?: return
        completion = null
        generation++
        main.removeCallbacks(deadline)
        host = null
        user = null
        done(error)
    }
}
