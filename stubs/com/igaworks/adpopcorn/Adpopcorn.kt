/*
 * Stand-in for the AdPopcorn offerwall SDK, an offerwall that is not rebuilt here: openOfferwall
 * starts the offerwall screen for the user set before, and the screen reports its closing to the
 * event listener.
 */
package com.igaworks.adpopcorn

import android.content.Context
import android.content.Intent
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener
import com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity

object Adpopcorn {
    private var userId: String? = null

    /** The listener that the offerwall screen reports to. */
    @JvmStatic
    var listener: IAdPOPcornEventListener? = null
        private set

    @JvmStatic
    fun setUserId(context: Context, userId: String) {
        this.userId = userId
    }

    @JvmStatic
    fun setEventListener(context: Context, listener: IAdPOPcornEventListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun openOfferwall(context: Context) {
        context.startActivity(
            Intent(context, ApRewardWebOfferWallActivity::class.java).putExtra("userId", userId),
        )
    }
}
