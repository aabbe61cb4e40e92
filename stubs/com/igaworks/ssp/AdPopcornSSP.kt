/*
 * Stand-in for the AdPopcorn SSP SDK, an ad network that is not rebuilt here: init marks the SDK
 * ready and reports back on the main thread. See part/video for the rewarded video ad.
 */
package com.igaworks.ssp

import android.content.Context
import android.os.Handler
import android.os.Looper

object AdPopcornSSP {
    private var initialized = false

    @JvmStatic
    fun setLogEnable(enable: Boolean) = Unit

    @JvmStatic
    fun isInitialized(context: Context) = initialized

    @JvmStatic
    fun init(context: Context, appKey: String, listener: SdkInitListener) {
        Handler(Looper.getMainLooper()).post {
            initialized = true
            listener.onInitializationFinished()
        }
    }

    @JvmStatic
    fun setUserId(context: Context, userId: String) = Unit
}

interface SdkInitListener {
    fun onInitializationFinished()
}

class SSPErrorCode(val errorCode: Int, val errorMessage: String)
