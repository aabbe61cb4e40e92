/*
 * Checks the SMS channels through Host. "ptalk/signup_sms" forwards a retrieved SMS to Dart tagged
 * with its session, and "bubble/sms_consent" serves the phone-number hint, the consent flow of
 * SmsConsent and the SIM country. Host.sms sends Play services' two broadcasts, and Host.consent
 * and Host.hint answer as the user would.
 */
package com.quavano.mountainHeaven

import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmsTest : HostTest() {
    @Test
    fun signupSmsReachesDartWithItsSession() {
        assertEquals(true, host.call("ptalk/signup_sms", "start", mapOf("session" to 7)).value)
        host.sms("code 123456")
        // Exactly one call reaches Dart, although Host.sms sends two broadcasts.
        assertEquals(listOf("ptalk/signup_sms message {session=7, message=code 123456}"), host.toDart)
    }

    @Test
    fun signupSmsNeedsSessionAndStops() {
        assertEquals("INVALID_SESSION", host.call("ptalk/signup_sms", "start").code)
        host.call("ptalk/signup_sms", "start", mapOf("session" to 5))
        // This stop names session 4, not the running one. After the stop for 5, a late SMS sends
        // nothing to Dart.
        host.call("ptalk/signup_sms", "stop", mapOf("session" to 4))
        host.call("ptalk/signup_sms", "stop", mapOf("session" to 5))
        host.sms("late")
        assertTrue(host.toDart.isEmpty())
    }

    @Test
    fun phoneHintRepliesChosenNumberOrNull() {
        val reply = host.call("bubble/sms_consent", "phoneHint", waitMs = 0)
        host.hint("+821012345678")
        assertEquals("+821012345678", reply.value)
        val closed = host.call("bubble/sms_consent", "phoneHint", waitMs = 0)
        // Closing the hint sheet answers with a null success, not an error.
        host.hint(null)
        assertTrue(closed.answered)
        assertNull(closed.value)
    }

    @Test
    fun consentRepliesAllowedSms() {
        // start passes the sender to startSmsUserConsent and stays unanswered until the user
        // answers the prompt.
        val reply = host.call("bubble/sms_consent", "start", mapOf("sender" to "1588"), waitMs = 0)
        assertFalse(reply.answered)
        host.sms("code 654321")
        // RESULT_OK with the message extra makes onActivityResult pass the SMS text to finish.
        host.consent(allow = true)
        assertEquals("code 654321", reply.value)
    }

    @Test
    fun consentRefusedOrStoppedRepliesNull() {
        val refused = host.call("bubble/sms_consent", "start", waitMs = 0)
        host.sms("code")
        host.consent(allow = false)
        assertTrue(refused.answered)
        assertNull(refused.value)
        val stopped = host.call("bubble/sms_consent", "start", waitMs = 0)
        // stop goes through finish(null), so the waiting start is answered with null.
        host.call("bubble/sms_consent", "stop")
        assertTrue(stopped.answered)
        assertNull(stopped.value)
    }

    @Test
    fun simCountry() {
        val telephony = host.activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setSimCountryIso("kr")
        assertEquals("kr", host.call("bubble/sms_consent", "simCountry").value)
    }
}
