/*
 * Drives the offer channels "ptalk/tapjoy", "ptalk/adpopcorn" and "ptalk/monetize" through Host,
 * and plays the user by closing whichever ad or offerwall the SDK classes report as showing.
 * Offerwall calls end with an error code or none, while monetize replies with success strings such
 * as "completed", "cancelled", "busy" or "timeout".
 */
package com.quavano.mountainHeaven

import com.google.android.gms.ads.rewarded.RewardedAd
import com.igaworks.ssp.part.video.AdPopcornSSPRewardVideoAd
import com.tapjoy.TJPlacement
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OfferTest : HostTest() {
    /**
     * Valid user ids are a prefix followed by 64 lowercase hex characters, and TapjoyController
     * matches tj_[a-f0-9]{64}.
     */
    private val tj = "tj_" + "a".repeat(64)
    private val mv = "mv_" + "b".repeat(64)
    private val ap = "ap_" + "c".repeat(64)

    /**
     * show waits only 200 ms, so the reply for an ad still on screen stays unanswered until the
     * test closes the ad.
     */
    private fun show(provider: String, user: String = mv) =
        host.call("ptalk/monetize", "show", mapOf("provider" to provider, "userId" to user), waitMs = 200)

    @Test
    fun tapjoyOpensAndClosesNormally() {
        // With waitMs 0, call runs one idle pass and returns, leaving the offerwall open.
        val reply = host.call("ptalk/tapjoy", "open", mapOf("userId" to tj), waitMs = 0)
        assertFalse(reply.answered)
        // Closing the placement fires onContentDismiss, whose posted finish(null) needs the idle
        // below to run.
        TJPlacement.showing!!.close()
        host.idle()
        assertTrue(reply.answered)
        assertEquals(null, reply.code)
    }

    @Test
    fun tapjoyBusyBadUserAndCancel() {
        assertEquals("TAPJOY_NO_ACCOUNT", host.call("ptalk/tapjoy", "open", mapOf("userId" to "x")).code)
        val first = host.call("ptalk/tapjoy", "open", mapOf("userId" to tj), waitMs = 0)
        assertEquals("TAPJOY_BUSY", host.call("ptalk/tapjoy", "open", mapOf("userId" to tj)).code)
        // A cancel for another user id leaves the session alone, and only the matching id ends it
        // as TAPJOY_CANCELLED.
        host.call("ptalk/tapjoy", "cancel", mapOf("userId" to "tj_other"))
        assertFalse(first.answered)
        host.call("ptalk/tapjoy", "cancel", mapOf("userId" to tj))
        assertEquals("TAPJOY_CANCELLED", first.code)
    }

    @Test
    fun rewardedVideoOfEachProvider() {
        val admob = show("admob")
        RewardedAd.showing!!.close(watched = true)
        host.idle()
        assertEquals("completed", admob.value)
        val adpopcorn = show("adpopcorn")
        AdPopcornSSPRewardVideoAd.showing!!.close(watched = true)
        host.later(300)
        assertEquals("completed", adpopcorn.value)
        val unity = show("unity")
        UnityAds.close(watched = false)
        host.idle()
        assertEquals("cancelled", unity.value)
    }

    @Test
    fun monetizeRejections() {
        // Uppercase "B" breaks the lowercase hex rule, so the reply is the success value "failed",
        // not an error code.
        assertEquals("failed", show("admob", "mv_" + "B".repeat(64)).value)
        assertEquals("unconfigured", show("other").value)
        val pending = show("admob")
        // Only one monetize show runs at a time, whatever the provider.
        assertEquals("busy", show("unity").value)
        RewardedAd.showing!!.close(watched = false)
        host.idle()
        assertEquals("cancelled", pending.value)
    }

    @Test
    fun monetizeTimesOut() {
        val reply = show("unity")
        // 210 seconds of main-looper time pass without the ad closing.
        host.later(210_000)
        assertEquals("timeout", reply.value)
    }

    @Test
    fun adPopcornOfferwallOpensAndReturns() {
        val reply = host.call("ptalk/adpopcorn", "open", mapOf("userId" to ap), waitMs = 0)
        // The offerwall activity is built from the intent MainActivity started, with its class
        // looked up by name.
        val wall = Robolectric.buildActivity(
            Class.forName("com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity") as Class<android.app.Activity>,
            shadowOf(host.activity).nextStartedActivity,
        ).setup()
        // Pausing the host, destroying the wall and resuming the host acts out the user leaving
        // the offerwall and coming back.
        host.controller.pause()
        wall.pause().stop().destroy()
        host.controller.resume()
        host.later(600)
        assertTrue(reply.answered)
        assertEquals(null, reply.code)
    }

    @Test
    fun adPopcornRejectionsAndCancel() {
        assertEquals("ADPOPCORN_NO_ACCOUNT", host.call("ptalk/adpopcorn", "open", mapOf("userId" to "ap_x")).code)
        val first = host.call("ptalk/adpopcorn", "open", mapOf("userId" to ap), waitMs = 0)
        assertEquals("ADPOPCORN_BUSY", host.call("ptalk/adpopcorn", "open", mapOf("userId" to ap)).code)
        host.destroy()
        assertEquals("ADPOPCORN_CANCELLED", first.code)
    }

    @Test
    fun lifecycleReachesControllers() {
        val video = show("adpopcorn")
        val tapjoy = host.call("ptalk/tapjoy", "open", mapOf("userId" to tj), waitMs = 0)
        val ad = AdPopcornSSPRewardVideoAd.showing!!
        // Pause and resume of MainActivity must reach the playing video ad.
        host.controller.pause()
        host.idle()
        assertFalse(ad.playing)
        host.controller.resume()
        host.idle()
        assertTrue(ad.playing)
        val hint = host.call("bubble/sms_consent", "phoneHint", waitMs = 0)
        // One destroy ends all three pending calls: the video, the Tapjoy session through dispose,
        // and the phone hint.
        host.destroy()
        assertEquals("cancelled", video.value)
        assertEquals("TAPJOY_CANCELLED", tapjoy.code)
        assertTrue(hint.answered)
    }
}
