/*
 * Stand-in for the NasWall offerwall SDK, which is not rebuilt here: the developer-server set-up
 * succeeds, openPopupOfferWall opens the offerwall as showing, and close plays the user leaving it.
 */
package kr.mafin.naswallkit

import android.app.Activity

object NasWall {
    class Error(val code: Int)

    private var onClose: (() -> Unit)? = null

    @JvmStatic
    fun initializeDeveloperServer(
        activity: Activity,
        appKey: String,
        userId: String,
        testMode: Boolean,
        logging: Boolean,
        callback: (Error?) -> Unit,
    ) {
        callback(null)
    }

    @JvmStatic
    fun openPopupOfferWall(activity: Activity, onOpen: (Error?) -> Unit, onClose: () -> Unit) {
        this.onClose = onClose
        onOpen(null)
    }

    /** The user leaves the offerwall on screen, if any. */
    @JvmStatic
    fun close() {
        val closed = onClose ?: return
        onClose = null
        closed()
    }
}
