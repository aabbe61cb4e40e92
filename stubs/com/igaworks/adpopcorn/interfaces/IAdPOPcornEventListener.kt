/* Stand-in for the AdPopcorn offerwall's event listener. */
package com.igaworks.adpopcorn.interfaces

@Suppress("FunctionName")
interface IAdPOPcornEventListener {
    fun OnCompletedCampaign()
    fun OnAgreePrivacy()
    fun OnDisagreePrivacy()
    fun OnClosedOfferWallPage()
}
