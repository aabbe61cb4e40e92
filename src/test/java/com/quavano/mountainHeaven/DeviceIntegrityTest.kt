/*
 * Exercises the "bubble/device_integrity" channel of MainActivity through Host, which installs
 * AndroidKeyStore before the activity starts. Each test calls reset first so it begins with no
 * device key, then checks how create, sign, hasKey and integrityToken follow that key, and what
 * the channel replies for bad challenges and unknown methods.
 */
package com.quavano.mountainHeaven

import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceIntegrityTest : HostTest() {
    private fun call(method: String, args: Map<String, Any?>? = null) = host.call("bubble/device_integrity", method, args)

    @Test
    fun createRepliesChainAndRefusesSecondKey() {
        call("reset")
        val chain = call("create", mapOf("challenge" to "abc")).value as List<*>
        // create replies the certificate chain as Base64 strings, and chain[0] holds the
        // certificate of the new key, which the signing test relies on.
        assertTrue(chain.size >= 2)
        assertEquals("device_key_exists", call("create", mapOf("challenge" to "abc")).code)
    }

    @Test
    fun challengeMustBeOneTo128Ascii() {
        call("reset")
        // Each of these is refused: an empty challenge, one of 129 characters, and "é", which is
        // not ASCII.
        for (bad in listOf("", "a".repeat(129), "é")) {
            assertEquals("device_key_invalid_challenge", call("create", mapOf("challenge" to bad)).code)
        }
        // A refused create leaves no key behind.
        assertEquals(false, call("hasKey").value)
    }

    @Test
    fun signHasKeyAndResetFollowTheKey() {
        call("reset")
        assertEquals(false, call("hasKey").value)
        assertEquals("device_key_missing", call("sign", mapOf("challenge" to "c1")).code)
        val chain = call("create", mapOf("challenge" to "c0")).value as List<*>
        assertEquals(true, call("hasKey").value)
        val signature = call("sign", mapOf("challenge" to "c1")).value as String
        // The certificate is decoded with flags 0, which is standard Base64, while the signature
        // below uses the URL-safe alphabet.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.decode(chain[0] as String, 0)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(certificate.publicKey); update("c1".toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(signature, Base64.URL_SAFE)))
        call("reset")
        assertEquals(false, call("hasKey").value)
    }

    @Test
    fun integrityTokenIsNullForHardwareRootedChain() {
        call("reset")
        val chain = call("create", mapOf("challenge" to "c0")).value
        val reply = call("integrityToken", mapOf("challenge" to "c0", "chain" to chain))
        assertTrue(reply.answered)
        assertNull(reply.value)
        // Without a chain, the test checks only that no error code comes back.
        assertNull(call("integrityToken", mapOf("challenge" to "c0")).code)
    }

    @Test
    fun prepareIntegrityAndAndroidId() {
        assertTrue(call("prepareIntegrity").run { answered && code == null })
        Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", call("androidId").value)
        // An unknown method reaches Reply.notImplemented, which records the code "notImplemented".
        assertEquals("notImplemented", call("other").code)
    }
}
