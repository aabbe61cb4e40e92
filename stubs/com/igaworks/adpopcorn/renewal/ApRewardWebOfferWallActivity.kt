/* Stand-in for the AdPopcorn offerwall screen: closing it tells the event listener. */
package com.igaworks.adpopcorn.renewal

import android.app.Activity
import com.igaworks.adpopcorn.Adpopcorn

class ApRewardWebOfferWallActivity : Activity() {
    override fun onDestroy() {
        super.onDestroy()
        Adpopcorn.listener?.OnClosedOfferWallPage()
    }
}
