/*
 * Covers the "brisaza" channel served by BrisazaPlugin, which GeneratedPluginRegistrant adds to
 * the engine, along with the signature hash that AppSignatureHelper logs and the inset padding of
 * PhotoCropActivity. NasWallRun is answered only once the wall closes, so those tests keep the
 * reply and close the wall or destroy the host themselves.
 */
package com.quavano.mountainHeaven

import android.content.pm.Signature
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.graphics.Insets
import com.nextapps.brisaza.BrisaZa
import kr.mafin.naswallkit.NasWall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class PluginTest : HostTest() {
    private fun call(method: String, args: Map<String, Any?>? = null) = host.call("brisaza", method, args)

    @Test
    fun deviceIds() {
        assertEquals("Android 15", call("getPlatformVersion").value)
        Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", call("getAndroidId").value)
        val id = call("getAdvertisingId").value
        assertNotNull(id)
        // A second call returns the same advertising id.
        assertEquals(id, call("getAdvertisingId").value)
    }

    @Test
    fun advertisingIdThreadEndsWithEngine() {
        // Threads are snapshotted before the call so that only the workers it starts are picked
        // out. The test passes only if at least one appeared and every one of them has ended
        // within a second of destroy.
        val before = Thread.getAllStackTraces().keys
        call("getAdvertisingId")
        // Executors' default thread factory names its threads pool-N-thread-M.
        val workers = (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("pool-") }
        host.destroy()
        workers.forEach { it.join(1_000) }
        assertTrue(workers.isNotEmpty() && workers.none { it.isAlive })
    }

    @Test
    fun nasWallRunsAndCloses() {
        assertTrue(call("InitNASWall").answered)
        val reply = host.call("brisaza", "NasWallRun", mapOf("id" to "user-1"), waitMs = 0)
        assertFalse(reply.answered)
        // A second run while the wall is open is refused with NAS_BUSY.
        assertEquals("NAS_BUSY", call("NasWallRun", mapOf("id" to "user-1")).code)
        NasWall.close()
        host.idle()
        assertTrue(reply.answered)
        assertEquals(null, reply.code)
    }

    @Test
    fun nasWallRejectsBadIdAndCancelsOnDestroy() {
        // A blank id and a 257-character id are both refused.
        assertEquals("NAS_NO_ACCOUNT", call("NasWallRun", mapOf("id" to " ")).code)
        assertEquals("NAS_NO_ACCOUNT", call("NasWallRun", mapOf("id" to "x".repeat(257))).code)
        val reply = host.call("brisaza", "NasWallRun", mapOf("id" to "user-1"), waitMs = 0)
        host.destroy()
        assertEquals("NAS_CANCELLED", reply.code)
    }

    @Test
    fun startBrisaZa() {
        // Without adId the call fails with UNAVAILABLE, and with one it starts an activity that
        // carries the id under BrisaZa.EXTRA_AD_ID.
        assertEquals("UNAVAILABLE", call("startBrisaZa").code)
        assertTrue(call("startBrisaZa", mapOf("adId" to "ad-9")).run { answered && code == null })
        assertEquals("ad-9", shadowOf(host.activity).nextStartedActivity.getStringExtra(BrisaZa.EXTRA_AD_ID))
    }

    @Test
    fun appSignatureHashIsLogged() {
        // The hash is logged while a new MainActivity is set up. So the first activity is
        // destroyed, the package is given one known signature and the log is cleared before
        // another Host is built.
        host.destroy()
        val packageInfo = shadowOf(host.activity.packageManager).getInternalMutablePackageInfo(host.activity.packageName)
        @Suppress("DEPRECATION")
        packageInfo.signatures = arrayOf(Signature("3082"))
        ShadowLog.clear()
        // Nine bytes encode to 12 Base64 characters, and take(11) keeps the first 11.
        host = Host()
        // SHA-256 of "com.quavano.mountainHeaven 3082", first 9 bytes, Base64, 11 characters.
        assertTrue(ShadowLog.getLogsForTag("AppSignatureHelper").any { it.msg.endsWith("hash: aiYAYk7eBS1") })
    }

    @Test
    fun cropScreenIsPaddedBelowSystemBars() {
        val crop = Robolectric.buildActivity(PhotoCropActivity::class.java).setup().get()
        val content = crop.findViewById<View>(android.R.id.content)
        // System bars of 63 px at the top and 42 px at the bottom must become the content view's
        // top and bottom padding.
        content.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 42)).build(),
        )
        assertEquals(63, content.paddingTop)
        assertEquals(42, content.paddingBottom)
    }
}
