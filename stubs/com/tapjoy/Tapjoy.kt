/*
 * Stand-in for the Tapjoy SDK, an offerwall that is not rebuilt here: connect succeeds on the main
 * thread, a placement's content is ready as soon as it is requested, showContent puts it on screen,
 * and close plays the user leaving the offerwall.
 */
package com.tapjoy

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Hashtable

object Tapjoy {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun connect(context: Context, sdkKey: String, flags: Hashtable<String, Any>?, listener: TJConnectListener) {
        main.post { listener.onConnectSuccess() }
    }

    @JvmStatic
    fun setUserID(userId: String) = Unit

    @JvmStatic
    fun getPlacement(name: String, listener: TJPlacementListener) = TJPlacement(name, listener)
}

class TJPlacement(val name: String, private val listener: TJPlacementListener) {
    fun requestContent() {
        Handler(Looper.getMainLooper()).post { listener.onContentReady(this) }
    }

    fun showContent() {
        showing = this
        listener.onContentShow(this)
    }

    /** The user leaves the offerwall. */
    fun close() {
        showing = null
        listener.onContentDismiss(this)
    }

    companion object {
        /** The placement on screen, if any. */
        @JvmStatic
        var showing: TJPlacement? = null
            private set
    }
}

class TJError(val code: Int, val message: String)

interface TJConnectListener {
    fun onConnectSuccess()
    fun onConnectFailure(code: Int, message: String)
}

interface TJPlacementListener {
    fun onRequestFailure(placement: TJPlacement, error: TJError)
    fun onContentReady(placement: TJPlacement)
    fun onContentShow(placement: TJPlacement)
    fun onContentDismiss(placement: TJPlacement)
}
