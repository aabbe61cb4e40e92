/* Stand-in for the BrisaZa ad SDK, which is not rebuilt here: run opens its screen for the ad id. */
package com.nextapps.brisaza

import android.app.Activity
import android.content.Intent

object BrisaZa {
    const val EXTRA_AD_ID = "adId"

    @JvmStatic
    fun run(activity: Activity, adId: String) {
        activity.startActivity(Intent(activity, BrisaZaActivity::class.java).putExtra(EXTRA_AD_ID, adId))
    }
}

class BrisaZaActivity : Activity()
